package com.dorvodor.photographertools.common.elevation

import terrain.AbstractElevationProvider
import terrain.ElevationProvider

/**
 * Its companion values are separate from GoogleElevationProvider's, and every subclass shares one
 * requestCount.
 */
abstract class ElevationProviderBase : AbstractElevationProvider(), ElevationProvider {

    companion object {
        var tag = "Tencent"
            private set

        var retryCount = 5
            private set
        var requestCount = 0L

        /**
         * The slot in ElevationCache of the provider this stands for.
         */
        var limit = 1
            private set
    }
}
