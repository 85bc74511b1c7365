package com.dorvodor.photographertools.common.slider

/**
 * The scale of the calendar slider: Day shows two weeks across its width with a tick each day;
 * Hour shows a day with a tick each hour.
 */
enum class SliderMode(val spanMillis: Long) {
    Day(14 * 24 * 3600000L),
    Hour(24 * 3600000L)
}
