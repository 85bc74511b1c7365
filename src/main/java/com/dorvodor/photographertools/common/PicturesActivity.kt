/*
 * Shows a full-screen pager of pictures whose names arrive in the EXTRA_FILES string array,
 * opening at the index passed under selectedIndexKey. Each name is resolved to a file path, files
 * that do not exist are dropped, and the remaining paths feed a PhotoPagerAdapter shown in an
 * ImagePager with a dot indicator. Tapping an image or a page closes the activity, as does the
 * toolbar's home button.
 */
package com.dorvodor.photographertools.common

import android.os.Bundle
import android.view.MenuItem
import android.view.WindowManager
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import com.celerysoft.imagepager.ImagePager
import com.celerysoft.imagepager.view.indicator.DotIndicator
import java.io.File
import java.util.ArrayList

class PicturesActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.picture_gallery)
        val toolbar = findViewById<Toolbar>(IdRes.toolbar)
        setSupportActionBar(toolbar)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        val actionBar: ActionBar? = supportActionBar
        if (actionBar != null) {
            actionBar.title = getString(StringRes.title_pictures)
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setHomeButtonEnabled(true)
        }

        val files = intent.getStringArrayExtra("EXTRA_FILES")
        if (files == null) {
            finish()
        }
        val index = intent.getIntExtra(selectedIndexKey, 0)
        val pager = findViewById<ImagePager>(IdRes.image_pager)
        val dotIndicator = DotIndicator(this)
        dotIndicator.setSelectedImageResource(DrawableRes.ic_selected)
        dotIndicator.setUnselectedImageResource(DrawableRes.ic_unselected)
        pager.setIndicator(dotIndicator)

        val adapter = PhotoPagerAdapter(PlanItApp.appContext!!)

        val paths = ArrayList<String>()
        val picturesDir = MarkerHelper.getPicturesDir(this)
        val tempDir = MarkerHelper.getTempDir(this)

        // The index counts every file, but missing files are left out of paths: the picture
        // opened is the chosen file's place among those kept.
        var selected = 0
        if (files != null) {
            for ((i, file) in files.withIndex()) {
                // selected is taken before the file's existence is checked, so if the chosen file
                // is missing the pager lands on the next kept file. For example, files [missing,
                // b, c] with index 2 give selected 1, which is c.
                if (i == index) {
                    selected = paths.size
                }
                // Names come in three forms: an absolute path is used as it is, a "SERVER:" name
                // maps into the temp directory, and anything else is taken as relative to the
                // pictures directory.
                if (file.startsWith("/")) {
                    if (File(file).exists()) {
                        paths.add(file)
                    }
                    continue
                }
                if (file.startsWith("SERVER:")) {
                    // substring(7) drops the 7-character "SERVER:" prefix, leaving the file name
                    // inside the temp directory.
                    val tempFile = tempDir.absolutePath + File.separator + file.substring(7)
                    if (File(tempFile).exists()) {
                        paths.add(tempFile)
                    }
                    continue
                }

                val picture = picturesDir.absolutePath + File.separator + file
                if (File(picture).exists()) {
                    paths.add(picture)
                }
            }
        }

        adapter.addItems(paths)
        pager.setAdapter(adapter)
        pager.e(selected)

        pager.setOnImageClickListener { finish() }
        pager.setOnPageClickListener { finish() }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        /**
         * Intent extra key for the starting index; when the extra is absent, the index is 0.
         */
        val selectedIndexKey = "selectedIndex"
    }
}
