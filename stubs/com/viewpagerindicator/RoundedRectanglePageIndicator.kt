/*
 * Stand-in for the page indicator that the first commit names with an obfuscated nested
 * interface (RoundedRectanglePageIndicator.a_2: the colour of a page's mark by its position).
 * Only that interface is called (app.ephemeris.PageIndicatorColorProvider implements it); not the
 * library's code.
 */
package com.viewpagerindicator

class RoundedRectanglePageIndicator private constructor() {
    /** The colour of the page at a position. */
    interface a_2 {
        fun a(position: Int): Int
    }
}
