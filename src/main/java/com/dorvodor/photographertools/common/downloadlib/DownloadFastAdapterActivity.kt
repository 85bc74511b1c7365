package com.dorvodor.photographertools.common.downloadlib

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.time.HttpClient
import v2.b_2
import w2.a_2
import java.io.File
import java.io.IOException
import java.util.zip.ZipInputStream

/**
 * Downloads the files at EXTRA_URLS into EXTRA_FOLDER, one row each, and returns the names saved
 * (EXTRA_FILES) once all are there. A file in a ".zip" is taken out of it: the entries ending in
 * EXTRA_SUFFIX. With EXTRA_ALL_FILES the rows also list the files of that kind already in the
 * folder. A long press on a row returns its file's name alone (EXTRA_FILE).
 */
class DownloadFastAdapterActivity : AppCompatActivity() {

    private class Row(val name: String, val url: String?, var state: String)

    private val rows = ArrayList<Row>()
    private val saved = ArrayList<String>()
    private lateinit var adapter: b_2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val folder = File(intent.getStringExtra("EXTRA_FOLDER") ?: filesDir.path)
        val suffix = intent.getStringExtra("EXTRA_SUFFIX") ?: ""
        title = intent.getStringExtra("EXTRA_TITLE") ?: title
        supportActionBar?.subtitle = intent.getStringExtra("EXTRA_SUB_TITLE")

        val urls = intent.getStringArrayListExtra("EXTRA_URLS") ?: arrayListOf()
        for (url in urls) {
            rows.add(Row(fileName(url, suffix), url, ""))
        }
        if (intent.getBooleanExtra("EXTRA_ALL_FILES", false)) {
            folder.list()?.filter { it.endsWith(suffix) && rows.none { row -> row.name == it } }?.sorted()?.forEach {
                rows.add(Row(it, null, ""))
            }
        }

        adapter = b_2.V(a_2(rows, android.R.layout.simple_list_item_2) { view, row ->
            view.findViewById<TextView>(android.R.id.text1)?.text = row.name
            view.findViewById<TextView>(android.R.id.text2)?.text = row.state
        })
        adapter.b0 { _, _, item, _ ->
            setResult(Activity.RESULT_OK, Intent().putExtra("EXTRA_FILE", (item as Row).name))
            finish()
            true
        }
        val list = RecyclerView(this)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        setContentView(list)

        val pending = rows.filter { it.url != null }
        // Nothing to download: the rows stay listed until one is chosen.
        if (pending.isEmpty()) return
        Thread {
            var failed = false
            for (row in pending) {
                val state = try {
                    saved.addAll(save(row.url!!, folder, suffix))
                    getString(android.R.string.ok)
                } catch (e: IOException) {
                    failed = true
                    e.localizedMessage ?: e.toString()
                }
                runOnUiThread {
                    row.state = state
                    adapter.notifyItemChanged(rows.indexOf(row))
                }
            }
            runOnUiThread {
                setResult(Activity.RESULT_OK, Intent().putExtra("EXTRA_FILES", saved.toTypedArray()))
                if (!failed) {
                    finish()
                }
            }
        }.start()
    }

    /**
     * Saves what url gives into folder and returns the names saved.
     */
    private fun save(url: String, folder: File, suffix: String): List<String> {
        val bytes = HttpClient.download(url, packageName) ?: throw IOException(url)
        folder.mkdirs()
        if (!url.endsWith(".zip")) {
            val name = url.substringAfterLast('/')
            File(folder, name).writeBytes(bytes)
            return listOf(name)
        }
        val names = ArrayList<String>()
        ZipInputStream(bytes.inputStream()).use { zip ->
            var entry = zip.nextEntry
            while (entry != null) {
                val name = File(entry.name).name
                if (!entry.isDirectory && name.endsWith(suffix)) {
                    File(folder, name).outputStream().use { zip.copyTo(it) }
                    names.add(name)
                }
                entry = zip.nextEntry
            }
        }
        return names
    }

    private fun fileName(url: String, suffix: String): String {
        val name = url.substringAfterLast('/').removeSuffix(".zip")
        return if (name.endsWith(suffix)) name else name + suffix
    }
}
