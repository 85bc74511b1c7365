package app.ephemeris

import time.TimeUtils

/**
 * The photo sequence (time-lapse) page's state: the object followed (0 sun, 1 moon, 2 both), the
 * duration and interval in seconds, the begin and end times, and the shots between them, one every
 * interval, as result maps holding their time under "time" (ResultKeys.timeKey()). In finder mode
 * the shots are the finder's results, set with setResults, and start is the time of day sought.
 */
object SequenceState {
    /** Which end stays when the duration changes: 0 and 1 keep the begin time, 2 the end time; 3 is finder mode. */
    private const val MODE_END_FIXED = 2
    private const val MODE_FINDER = 3

    private var objectType = 0
    private var durationSeconds = 3600.0
    private var intervalSeconds = 300.0
    private var mode = 0
    private var begin: Long? = null
    private var finish: Long? = null
    private var startTime: Long? = null
    private var results: List<Map<String, Any>>? = null
    private var selected = -1

    val list: List<Map<String, Any>>? get() = results
    val index: Int get() = selected
    val beginTime: Long? get() = begin
    val end: Long? get() = finish
    val start: Long? get() = startTime
    val shotCount: Int get() = results?.size ?: 0

    fun setIndex(index: Int) {
        selected = index
    }

    fun getObjectType(): Int = objectType

    fun setObjectType(type: Int) {
        objectType = type
    }

    fun getDurationSeconds(): Double = durationSeconds

    fun setDurationSeconds(seconds: Double) {
        durationSeconds = seconds
        if (mode == MODE_END_FIXED) finish?.let { begin = it - (seconds * 1000).toLong() }
        else begin?.let { finish = it + (seconds * 1000).toLong() }
        computeShots()
    }

    fun getIntervalSeconds(): Double = intervalSeconds

    fun setIntervalSeconds(seconds: Double) {
        intervalSeconds = seconds
        computeShots()
    }

    fun setMode(mode: Int) {
        this.mode = mode
        computeShots()
    }

    fun isFinderMode(): Boolean = mode == MODE_FINDER

    fun setBeginTime(time: Long) {
        begin = time
        finish = time + (durationSeconds * 1000).toLong()
        computeShots()
    }

    fun setEndTime(time: Long) {
        finish = time
        begin = time - (durationSeconds * 1000).toLong()
        computeShots()
    }

    fun setStartTime(time: Long) {
        startTime = time
    }

    /** The finder's start: the time of day sought, or the clock's time while none is set. */
    fun startMillis(): Long = startTime ?: TimeUtils.currentTime()

    fun isDurationShorterThanInterval(): Boolean = intervalSeconds > 0.0 && durationSeconds < intervalSeconds

    fun setResults(results: List<Map<String, Any>>?) {
        this.results = results
    }

    /** Outside finder mode, one shot every interval from the begin to the end time. */
    private fun computeShots() {
        if (mode == MODE_FINDER) return
        val from = begin
        results = if (from == null || intervalSeconds <= 0.0 || isDurationShorterThanInterval()) null
        else (0..(durationSeconds / intervalSeconds).toInt()).map { mapOf<String, Any>("time" to from + (it * intervalSeconds * 1000).toLong()) }
    }
}
