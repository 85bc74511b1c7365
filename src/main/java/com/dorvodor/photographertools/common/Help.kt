/*
 * Builds the text of the help screen and adds a custom panel below the shared help layout. It
 * supplies HelpActivity's two hooks: the home page URL and the help text, which
 * HelpActivity.onCreate puts into its content view. The text comes from string resources in a
 * fixed order: summary, numbered tools, numbered cloud filters, the fixed sections, a translation
 * note chosen by the device language, and then the credits.
 */
package com.dorvodor.photographertools.common

import android.os.Bundle
import android.view.ViewGroup
import app.ephemeris.CloudFilter
import text.StringFormatter
import java.util.Locale

class Help : HelpActivity() {

    override fun getHomePageUrl(): String? {
        return getString(StringRes.url_home_page)
    }

    /**
     * Matches on the start of the language code, so "de" or any longer code beginning with "de"
     * returns true, while "en" returns false; only these ten prefixes count.
     */
    fun isTranslatedLanguage(language: String): Boolean {
        return language.startsWith("ca") || language.startsWith("da") ||
                language.startsWith("de") || language.startsWith("es") ||
                language.startsWith("fr") || language.startsWith("it") ||
                language.startsWith("ko") || language.startsWith("nl") ||
                language.startsWith("pl") || language.startsWith("ru")
    }

    override fun getHelpContent(): CharSequence? {
        val content = StringBuilder()
        content.append(getString(StringRes.help_content_summary)).append("\n\n")
        content.append(getString(StringRes.help_content_tools)).append("\n")
        var index = 1
        // The two arrays are paired by position and the loop runs over tool_helps, so tools must
        // have at least as many entries; each line reads "1. tool" then the separator_colon
        // string, then the help text.
        val tools = resources.getStringArray(ArrayRes.tools)
        val helps = resources.getStringArray(ArrayRes.tool_helps)
        for (i in helps.indices) {
            content.append(index++).append(". ").append(tools[i]).append(getString(StringRes.separator_colon))
                .append(helps[i]).append("\n")
        }
        content.append("\n")
        content.append(getString(StringRes.help_content_ephemeris)).append("\n")
        index = 1
        // Both lists map the same CloudFilter.all() sequence, so each name lines up with its hint;
        // numbering restarts at 1 for this section.
        val filters = CloudFilter.all().map { resources.getString(it.nameRes()) }.toList()
        val hints = CloudFilter.all().map { resources.getString(it.helpRes()) }.toList()
        for (i in filters.indices) {
            content.append(index++).append(". ").append(filters[i]).append(getString(StringRes.separator_colon))
                .append(hints[i]).append("\n")
        }
        content.append("\n")
        content.append(getString(StringRes.help_content_viewfinder)).append("\n\n")
        content.append(getString(StringRes.help_content_usage)).append("\n\n")
        content.append(getString(StringRes.help_content_map)).append("\n\n")
        content.append(getString(StringRes.help_content_plan)).append("\n\n")
        content.append(getString(StringRes.help_content_marker)).append("\n\n")
        content.append(getString(StringRes.help_content_share)).append("\n\n")
        content.append(getString(StringRes.help_content_tutorial)).append("\n\n")
        content.append(getString(StringRes.help_content_support)).append("\n\n")

        // A matching language gets the translator credit, with the default locale's display name
        // passed to StringFormatter.format alongside the template; every other language gets
        // message_translation_error instead.
        val language = Locale.getDefault().language
        if (isTranslatedLanguage(language)) {
            val creditTranslation = getString(StringRes.help_content_translator_credit)
            content.append(StringFormatter.format(creditTranslation, Locale.getDefault().displayName))
                .append("\n\n")
        } else {
            content.append(getString(StringRes.message_translation_error)).append("\n\n")
        }
        content.append(getString(StringRes.credits_translation)).append("\n\n")
        content.append(getString(StringRes.credits))
        return content.toString()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must come after super.onCreate, which sets the content view; custom_help is inflated and
        // attached into the custom frame.
        val customFrame = findViewById<ViewGroup?>(IdRes.custom)
        val inflater = layoutInflater
        inflater.inflate(LayoutRes.custom_help, customFrame)

    }
}
