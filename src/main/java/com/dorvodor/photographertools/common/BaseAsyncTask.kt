package com.dorvodor.photographertools.common

/**
 * The AsyncTask-like base under its other name.
 */
typealias BaseAsyncTask<Params, Progress, Result> = CoroutineTask<Params, Progress, Result>
