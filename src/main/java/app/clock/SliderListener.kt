package app.clock

/**
 * Told when the app clock (time.TimeUtils) moves. fromUser is true when the user moved it.
 * onTimeChanged comes with each change, onTimeChangeFinished once the change is done.
 */
interface SliderListener {
    fun onTimeChanged(fromUser: Boolean)
    fun onTimeChangeFinished(fromUser: Boolean)
}
