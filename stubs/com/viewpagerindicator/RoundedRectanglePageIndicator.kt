/*
 * Stand-in for the page indicator that the first commit names with an obfuscated nested
 * interface, here RoundedRectanglePageIndicator.PageColorizer (getPageColor: the colour of a
 * page's mark by its position; names from that use, the library's own are not known).
 * Only that interface is called (app.ephemeris.PageIndicatorColorProvider implements it); not the
 * library's code.
 */
package com.viewpagerindicator

class RoundedRectanglePageIndicator private constructor() {
    /** The colour of the page at a position. */
    interface PageColorizer {
        fun getPageColor(position: Int): Int
    }
}
