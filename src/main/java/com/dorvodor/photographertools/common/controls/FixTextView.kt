package com.dorvodor.photographertools.common.controls

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.widget.TextView

/**
 * A one-line text whose width its panel fixes (maxWidth) to what the row leaves free; a longer
 * text ends in an ellipsis instead of pushing its neighbours aside.
 */
class FixTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : TextView(context, attrs) {
    init {
        setSingleLine(true)
        ellipsize = TextUtils.TruncateAt.END
    }
}
