package com.dorvodor.photographertools.common

import slider.SliderListener

/**
 * Ignores both slider events, for places that require a SliderListener.
 */
class NoOpCallbacks : SliderListener {
    override fun onValueCommitted(value: Boolean) {}
    override fun onValueChanged(value: Boolean) {}
}
