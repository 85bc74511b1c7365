package app.ephemeris

/** The rocket transit page's result: the paths for the sun (first) and for the moon (second). */
class ResultHolder {
    private var first: Transit? = null
    private var second: Transit? = null

    fun setFirst(transit: Transit?) {
        first = transit
    }

    fun setSecond(transit: Transit?) {
        second = transit
    }

    fun firstTransit(): Transit? = first

    fun secondTransit(): Transit? = second
}
