package com.dorvodor.photographertools.common;

import android.view.View;

import com.dorvodor.photographertools.common.slider.DefaultCalendarSlider;

/**
 * The time search bar of the main screen (MainActivity.getSearchHelper): the ephemeris slider and
 * the view toasts are shown over. Java, because callers reach its parts both as properties
 * (searchHelper.slider) and as getters (getSlider()).
 */
public class SearchHelper {
    private final MainActivity activity;

    public SearchHelper(MainActivity activity) {
        this.activity = activity;
    }

    public DefaultCalendarSlider getSlider() {
        return activity.getEphemerisPanel().getSlider();
    }

    /** The slider when the ephemeris panel shows it, else the screen's content view. */
    public View getToastAnchor() {
        DefaultCalendarSlider slider = getSlider();
        return slider != null ? slider : activity.findViewById(android.R.id.content);
    }
}
