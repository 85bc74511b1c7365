/*
 * Input filter that turns typed or pasted upper-case text into lower case, using the default
 * locale.
 */
package com.dorvodor.photographertools.common

import android.text.InputFilter
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import java.util.Locale

class LowerCaseFilter : InputFilter.AllCaps() {
    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        for (i in start until end) {
            if (Character.isUpperCase(source[i])) {
                // Lower-case the whole range as soon as one upper-case character is found
                val cc = CharArray(end - start)
                TextUtils.getChars(source, start, end, cc, 0)
                var result: CharSequence = String(cc).lowercase(Locale.getDefault())
                // For styled input, the spans in the range are copied onto the lower-cased text at
                // the same offsets.
                if (source is Spanned) {
                    val sp = SpannableString(result)
                    TextUtils.copySpansFrom(source, start, end, null, sp, 0)
                    result = sp
                }
                return result
            }
        }
        // Returning null tells the framework to accept the source unchanged, which happens when no
        // character in the range is upper-case.
        return null
    }

}
