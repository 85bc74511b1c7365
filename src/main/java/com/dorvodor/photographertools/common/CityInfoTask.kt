/*
 * Looks up a city in the background and hands the resulting city string to the callback on the
 * main thread. The last input is taken as the country name, and its country code is kept in the
 * country field so that onPostExecute can reuse it. Failures come back as returned exception
 * objects, not thrown ones, and are shown as error toasts. A result that is neither a string nor
 * an exception opens a choice dialog of that country's cities.
 */
package com.dorvodor.photographertools.common

import android.os.AsyncTask
import app.time.DialogHelper
import app.time.ToastHelper
import java.io.IOException
import util.LocationData

class CityInfoTask(private val mCallback: (String) -> Unit) : AsyncTask<String, Void, Any>() {

    private var country: String? = null

    override fun doInBackground(vararg params: String): Any {
        return lookUp(*params)
    }

    private fun lookUp(vararg inputs: String): Any {
        try {
            country = LocationData.findCountryCode(inputs[inputs.size - 1])
            if (country == null) {
                return IllegalArgumentException("Country name ${inputs[inputs.size - 1]} not found")
            } else {
                return LocationData.lookUpCity(country!!, inputs)
            }
        } catch (ce: IOException) {
            return ce
        }
    }

    override fun onPostExecute(result: Any?) {
        val activity = MainActivity.shared.getActivity()

        if (result is Exception) {
            ToastHelper.showError(activity, result.localizedMessage)
        } else if (result is String) {
            mCallback.invoke(result)
        } else {
            // Only a lookUpCity result reaches this branch, so country has been set by then.
            val cities: Array<String>? = LocationData.getCities(country!!)
            if (cities != null) {
                DialogHelper.showChoiceDialog(activity, cities,
                        StringRes.title_choose_city_in_country, { index ->
                    val city = LocationData.getCityInfo(country!!, cities[index])

                    if (city != null) {
                        mCallback.invoke(city)
                    } else {
                        ToastHelper.showError(activity, "Failed to get the city info")
                    }
                }, StringRes.action_cancel)
            } else {
                ToastHelper.showError(activity, "Failed to get the city list")
            }

        }
        super.onPostExecute(result)
    }
}
