/*
 * Sets the app's "language" preference to Russian, then maps a spread of counts through
 * LabelProvider.pluralForm and compares the whole list of forms at once.
 */
package com.dorvodor.photographertools.common

import android.preference.PreferenceManager
import org.robolectric.RuntimeEnvironment
import com.dorvodor.photographertools.common.LabelProvider.PluralForm
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The counts' plural forms (the sequence page's shots, the markers, the stops) in a Slavic language. */
@RunWith(RobolectricTestRunner::class)
class LabelProviderTest {
    @Test
    fun russianCountsTakeTheManyFormFrom11To14InEveryHundred() {
        // commit() writes synchronously, so the value is stored before pluralForm runs.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
            .edit().putString("language", "ru").commit()
        // Worked cases: 1, 21 and 121 give Single; 2, 22 and 122 give Plural_234; 5 and 25 give
        // Plural. 11, 12, 111 and 112 also give Plural, because last two digits of 11 to 14
        // override the last digit.
        val forms = listOf(1, 2, 5, 11, 12, 21, 22, 25, 111, 112, 121, 122).map { LabelProvider.pluralForm(it) }
        assertEquals(
            listOf(
                PluralForm.Single, PluralForm.Plural_234, PluralForm.Plural, PluralForm.Plural, PluralForm.Plural, PluralForm.Single,
                PluralForm.Plural_234, PluralForm.Plural, PluralForm.Plural, PluralForm.Plural, PluralForm.Single, PluralForm.Plural_234
            ),
            forms
        )
    }
}
