package com.dorvodor.photographertools.common

import android.app.Application
import android.content.Context
import app.admin.ParseUtils
import data.DataManager

/**
 * The application. The companion hands its context to code that has no activity at hand; the
 * callers reach the same context under several names (context, appContext, getAppContext(),
 * resourceProvider...). The local store opens and the Parse server is connected when the
 * application starts.
 */
class PlanItApp : Application() {

    override fun onCreate() {
        super.onCreate()
        app = this
        DataManager.open(this)
        ParseUtils.initialize(this)
    }

    /** Closes the local store (only emulated processes end this way, e.g. under Robolectric). */
    override fun onTerminate() {
        DataManager.close()
        super.onTerminate()
    }

    /** The context resources are read from. */
    fun getResourceProvider(): Context = applicationContext

    companion object {
        private var app: PlanItApp? = null

        /** The running application; set in onCreate. */
        @get:JvmName("instanceValue")
        val Instance: PlanItApp
            get() = app!!

        @JvmStatic
        fun getInstance(): PlanItApp = Instance

        @JvmStatic
        fun getApplication(): Application = Instance

        @get:JvmName("contextValue")
        val context: Context
            get() = Instance.applicationContext

        @JvmStatic
        fun getContext(): Context = context

        @get:JvmName("appContextValue")
        val appContext: Context
            get() = context

        @JvmStatic
        fun appContext(): Context = context

        @JvmStatic
        fun getAppContext(): Context = context

        val resourceProvider: Context
            get() = context
    }

    object Companion2 {
        @JvmStatic
        fun appContext(): Context = context
    }
}
