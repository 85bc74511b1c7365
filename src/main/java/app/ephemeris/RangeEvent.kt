package app.ephemeris

/**
 * An event that spans a time range, from its start event to its end event; its own time is the
 * start's.
 */
class RangeEvent(
    type: EventType,
    private val startEvent: BodyEvent?,
    private val endEvent: BodyEvent?
) : EphemerisEvent(startEvent?.time ?: endEvent?.time, type) {
    fun startEvent(): BodyEvent? = startEvent

    fun endEvent(): BodyEvent? = endEvent
}
