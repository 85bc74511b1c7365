/*
 * Slider listener that ignores both time-change callbacks, for places that need a listener.
 */
package com.dorvodor.photographertools.common

import app.clock.SliderListener

class NoOpCallbacks : SliderListener {
    override fun onTimeChangeFinished(value: Boolean) {}
    override fun onTimeChanged(value: Boolean) {}
}
