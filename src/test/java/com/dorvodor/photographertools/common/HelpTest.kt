/*
 * Robolectric tests of the drawer's help actions, each on a fresh main activity from
 * EditionStart.start(). Every test calls one action, then takes the next started intent from
 * Robolectric's shadow and checks it. About starts Help, which the test builds from that intent
 * and whose text it inspects. Privacy opens a view intent, sharing the app sends a text, and
 * sharing a file sends a FileProvider content URI that is then read back through the content
 * resolver.
 */
package com.dorvodor.photographertools.common

import android.content.Intent
import android.net.Uri
import android.widget.TextView
import app.ephemeris.CloudFilter
import app.time.ClipboardHelper
import com.dorvodor.photographertoolsall.EditionStart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The drawer's help rows: About opens the help screen; privacy, share and the FileProvider. */
@RunWith(RobolectricTestRunner::class)
class HelpTest {
    @Test
    fun aboutOpensTheHelpScreen() {
        val main = EditionStart.start()
        assertTrue(main.showAbout())
        // The intent showAbout started; Robolectric records it without launching anything.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(Help::class.java.name, intent.component!!.className)

        // Help is built from the very intent About sent, so it sees the same extras the app would
        // deliver.
        val help = Robolectric.buildActivity(Help::class.java, intent).setup().get()
        val content = help.findViewById<TextView>(IdRes.content).text.toString()
        assertTrue(content.startsWith(help.getString(StringRes.help_content_summary)))
        // The ephemeris pages, numbered, each with its help.
        val first = CloudFilter.all().first()
        // The list entry is "1. ", the page name, the separator string and the help text, with
        // nothing else between them.
        assertTrue(content.contains("1. " + help.getString(first.nameRes()) + help.getString(StringRes.separator_colon) + help.getString(first.helpRes())))
        assertEquals(help.getString(StringRes.url_home_page), help.findViewById<TextView>(IdRes.home_page).text.toString())
    }

    @Test
    fun privacyAndShareRows() {
        val main = EditionStart.start()
        assertTrue(main.showPrivacyPolicy())
        val page = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals(Uri.parse(main.getString(R.string.url_privacy_policy)), page.data)

        main.shareApp()
        // The started intent wraps the real send intent in EXTRA_INTENT, as a chooser does, so the
        // text is read from the inner one.
        val send = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains(main.packageName))
    }

    @Test
    fun aFileIsSharedThroughTheFileProvider() {
        val main = EditionStart.start()
        // FileProvider keeps its roots per authority across tests, from an earlier test's data dir.
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // The file must lie under filesDir so the FileProvider can map its path to a content URI.
        val file = File(main.filesDir, "plan.pft")
        file.writeText("plan")
        ClipboardHelper.shareFile(main, file.path)
        val send = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals(main.packageName + ".fileprovider", uri.authority)
        // Reading through the content resolver proves the URI resolves back to this file's
        // contents.
        assertEquals("plan", main.contentResolver.openInputStream(uri)!!.reader().readText())
    }
}
