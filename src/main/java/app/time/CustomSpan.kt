package app.time

import android.text.style.RelativeSizeSpan

/**
 * Shrinks an AM/PM marker to 60% of the text size, on the baseline.
 */
class CustomSpan : RelativeSizeSpan(0.6f)
