/*
 * Compares StarsLayer.StarEntry items by sortKey with the arguments swapped, reversing
 * compareValues' order; other types fail the cast.
 */
package com.dorvodor.photographertools.common.simulate

import app.util.ComparisonUtils
import java.util.Comparator

class StarsComparator : Comparator<Any?> {
    override fun compare(obj1: Any?, obj2: Any?): Int {
        return ComparisonUtils.compareValues((obj2 as StarsLayer.StarEntry).sortKey, (obj1 as StarsLayer.StarEntry).sortKey)
    }
}
