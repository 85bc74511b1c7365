/*
 * Builds localized labels: case variants of a few named labels, and number phrases whose wording
 * follows the plural form of the number. buildVariants and buildStringVariants return a map from
 * case key to text. getLabel returns either such a map or a plain string, so callers must handle
 * both. pluralForm decides the form, using a Slavic rule set when LanguageSettings asks for it,
 * and appendPlural, formatInteger and formatDecimal pick a string resource from that form.
 */
package com.dorvodor.photographertools.common

import android.content.Context
import android.content.res.Resources
import com.planitphoto.photo.StringUtils
import lang.LanguageSettings
import java.text.MessageFormat
import text.StringFormatter

object LabelProvider {

    /**
     * Plural_234 is only produced under Slavic plural rules, for numbers whose last digit is 2, 3
     * or 4.
     */
    enum class PluralForm {
        Zero,
        Single,
        Plural,
        Plural_234
    }

    /**
     * Returns null for any label outside the nine listed, and getLabel falls back to the plain
     * string in that case. Each map has the keys "" for the base text, "possession", "genitive"
     * and "accusative".
     */
    private fun buildVariants(context: Context, label: Int): Any? {
        var ret: Any? = null

        val variants = HashMap<String, String>()
        when (label) {
            StringRes.text_sun -> {
                variants[""] = context.getString(label)
                // Sun, moon and Milky Way center have their own possessive resource. The other
                // labels build it from the text__possession pattern, with the label text as its
                // argument.
                variants["possession"] = context.getString(StringRes.text_sun__possession)
                variants["genitive"] = context.getString(StringRes.text_sun__genitive)
                variants["accusative"] = context.getString(StringRes.text_sun__accusative)
                ret = variants
            }
            StringRes.text_moon -> {
                variants[""] = context.getString(label)
                variants["possession"] = context.getString(StringRes.text_moon__possession)
                variants["genitive"] = context.getString(StringRes.text_moon__genitive)
                variants["accusative"] = context.getString(StringRes.text_moon__accusative)
                ret = variants
            }
            StringRes.text_sunrise -> {
                variants[""] = context.getString(label)
                variants["possession"] = MessageFormat.format(context.getString(StringRes.text__possession), context.getString(label))
                variants["genitive"] = context.getString(StringRes.text_sunrise__genitive)
                variants["accusative"] = context.getString(StringRes.text_sunrise__accusative)
                ret = variants
            }
            StringRes.text_sunset -> {
                variants[""] = context.getString(label)
                variants["possession"] = MessageFormat.format(context.getString(StringRes.text__possession), context.getString(label))
                variants["genitive"] = context.getString(StringRes.text_sunset__genitive)
                variants["accusative"] = context.getString(StringRes.text_sunset__accusative)
                ret = variants
            }
            StringRes.text_moonrise -> {
                variants[""] = context.getString(label)
                variants["possession"] = MessageFormat.format(context.getString(StringRes.text__possession), context.getString(label))
                variants["genitive"] = context.getString(StringRes.text_moonrise__genitive)
                variants["accusative"] = context.getString(StringRes.text_moonrise__accusative)
                ret = variants
            }
            StringRes.text_moonset -> {
                variants[""] = context.getString(label)
                variants["possession"] = MessageFormat.format(context.getString(StringRes.text__possession), context.getString(label))
                variants["genitive"] = context.getString(StringRes.text_moonset__genitive)
                variants["accusative"] = context.getString(StringRes.text_moonset__accusative)
                ret = variants
            }
            StringRes.text_milkyway_center -> {
                variants[""] = context.getString(label)
                variants["possession"] = context.getString(StringRes.text_milkyway_center__possession)
                variants["genitive"] = context.getString(StringRes.text_milkyway_center__genitive)
                variants["accusative"] = context.getString(StringRes.text_milkyway_center__accusative)
                ret = variants
            }
            StringRes.text_camera -> {
                variants[""] = context.getString(label)
                variants["possession"] = MessageFormat.format(context.getString(StringRes.text__possession), context.getString(label))
                variants["genitive"] = context.getString(StringRes.text_camera__genitive)
                variants["accusative"] = context.getString(StringRes.text_camera__accusative)
                ret = variants
            }
            StringRes.text_scene -> {
                variants[""] = context.getString(label)
                variants["possession"] = MessageFormat.format(context.getString(StringRes.text__possession), context.getString(label))
                variants["genitive"] = context.getString(StringRes.text_scene__genitive)
                variants["accusative"] = context.getString(StringRes.text_scene__accusative)
                ret = variants
            }
        }
        return ret
    }

    fun getLabel(context: Context, label: Int): Any {
        // Returns the variant map when buildVariants knows the label, otherwise the label's plain
        // string.
        return buildVariants(context, label) ?: return context.getString(label)
    }

    /**
     * Makes the same kind of map for any text, but with only the "" and "possession" keys, the
     * latter filled into the text__possession pattern.
     */
    fun buildStringVariants(context: Context, string: String): Any {
        var ret: Any? = null

        val variants = HashMap<String, String>()
        variants[""] = string
        variants["possession"] = MessageFormat.format(context.getString(StringRes.text__possession), string)
        ret = variants

        return ret
    }


    /**
     * The sign is ignored. With Slavic plurals, 0 is Zero and numbers ending in 5 to 20 (of the
     * last two digits) are Plural. Otherwise the last digit decides: 1 gives Single, 2 to 4 gives
     * Plural_234, and anything else gives Plural. So 21 gives Single, 22 gives Plural_234, 12 and
     * 111 give Plural. Other languages get only Zero, Single and Plural.
     */
    fun pluralForm(num: Int): PluralForm {
        val n = if (num < 0) -num else num
        if (LanguageSettings.usesSlavicPlurals()) {
            if (n == 0) {
                return PluralForm.Zero
            }
            if (n % 100 in 5..20) {
                return PluralForm.Plural
            }

            val lastDigit = n % 10
            return when (lastDigit) {
                2, 3, 4 -> PluralForm.Plural_234
                1 -> PluralForm.Single
                else -> PluralForm.Plural
            }
        }

        // Non-Slavic languages never return Plural_234, so few resources only matter under Slavic
        // rules.
        return when (n) {
            0 -> PluralForm.Zero
            1 -> PluralForm.Single
            else -> PluralForm.Plural
        }
    }

    /**
     * Uses the same rules as the Int version, applied to a Double. The 5 to 20 test uses the full
     * value with its fraction, while the last digit comes from the truncated value. So 1.5 gives
     * Single, 2.7 gives Plural_234 and 5.5 gives Plural, and 0.5 gives Plural because its
     * truncated last digit is 0. Without Slavic rules only exactly 0.0 and 1.0 are Zero and
     * Single, so 1.5 is Plural.
     */
    fun pluralForm(num: Double): PluralForm {
        val n = if (num < 0) -num else num
        if (LanguageSettings.usesSlavicPlurals()) {
            if (n == 0.0) {
                return PluralForm.Zero
            }
            if (n % 100 in 5.0..20.0) {
                return PluralForm.Plural
            }

            val lastDigit = n.toInt() % 10
            return when (lastDigit) {
                2, 3, 4 -> PluralForm.Plural_234
                1 -> PluralForm.Single
                else -> PluralForm.Plural
            }
        }

        return when (n) {
            0.0 -> PluralForm.Zero
            1.0 -> PluralForm.Single
            else -> PluralForm.Plural
        }
    }

    /**
     * Appends the plural form of an integer to a string builder
     *
     * @param result the string builder to append
     * @param res the application resources
     * @param num the integer to process
     * @param single the string resource for an integer single correspond to the first plural form
     * @param plural the string resource for an integer plural correspond to the second plural form
     * @param few the string resource for an integer few correspond to the third plural form
     */
    fun appendPlural(result: StringBuilder, res: Resources, num: Int,
                     single: Int,
                     plural: Int,
                     few: Int) {
        // Zero appends nothing at all, not even the number. In the other forms the number is
        // appended and the resource text follows it directly, with nothing between them, so any
        // space must be in the resource.
        val form = pluralForm(num)
        when (form) {
            PluralForm.Zero -> {
            }
            PluralForm.Single -> {
                result.append(num)
                result.append(res.getString(single))
            }
            PluralForm.Plural_234 -> {
                result.append(num)
                result.append(res.getString(few))
            }
            else -> {
                result.append(num)
                result.append(res.getString(plural))
            }
        }
    }

    /**
     * A resource id of -1 means there is no text for that form. A missing zero, single or few
     * resource falls back to plural, and if plural is also -1 the result is empty: under Slavic
     * rules, 3.0 with few set to -1 uses plural. The chosen resource is a pattern that
     * StringFormatter fills with the formatted number, and the sentence and number text then go to
     * StringUtils.emphasize.
     */
    fun formatDecimal(context: Context, num: Double,
                      zero: Int,
                      single: Int,
                      plural: Int,
                      few: Int): CharSequence {
        // pluralForm works on the raw num rather than this text, so the form follows the value and
        // not its printed rounding.
        val text = StringUtils.formatDouble(num)
        val form = pluralForm(num)

        // Conditions are tried in order, so the first form whose resource is set wins, and plural
        // acts as the default.
        return when {
            form == PluralForm.Zero && zero != -1 -> {
                StringUtils.emphasize(StringFormatter.format(context.getString(zero), text), text)
            }
            form == PluralForm.Single && single != -1 -> {
                StringUtils.emphasize(StringFormatter.format(context.getString(single), text), text)
            }
            form == PluralForm.Plural_234 && few != -1 -> {
                StringUtils.emphasize(StringFormatter.format(context.getString(few), text), text)
            }
            plural != -1 -> {
                StringUtils.emphasize(StringFormatter.format(context.getString(plural), text), text)
            }
            else -> ""
        }
    }

    /**
     * Chooses the resource the same way as formatDecimal, with the number formatted by
     * StringUtils.formatInt and the form from the Int pluralForm. For example, 0 with zero set to
     * -1 takes the plural resource.
     */
    fun formatInteger(context: Context, num: Int,
                      zero: Int,
                      single: Int,
                      plural: Int,
                      few: Int): CharSequence {
        val text = StringUtils.formatInt(num)
        val form = pluralForm(num)

        return when {
            form == PluralForm.Zero && zero != -1 -> {
                StringUtils.emphasize(StringFormatter.format(context.getString(zero), text), text)
            }
            form == PluralForm.Single && single != -1 -> {
                StringUtils.emphasize(StringFormatter.format(context.getString(single), text), text)
            }
            form == PluralForm.Plural_234 && few != -1 -> {
                StringUtils.emphasize(StringFormatter.format(context.getString(few), text), text)
            }
            plural != -1 -> {
                StringUtils.emphasize(StringFormatter.format(context.getString(plural), text), text)
            }
            else -> ""
        }
    }
}
