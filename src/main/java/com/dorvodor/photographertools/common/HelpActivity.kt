package com.dorvodor.photographertools.common

import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.MenuItem
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.planitphoto.common.ResponsiveScrollView
import helpers.AboutHelper
import app.time.NetworkUtils as LocaleHelper
import helpers.VersionChecker
import shared.SharedAnimRes
import shared.SharedIdRes
import shared.SharedLayoutRes
import shared.SharedStringRes

/**
 * Layout and title default to the shared help resources; a subclass may pass its own, and that
 * layout must provide the views looked up in onCreate.
 */
abstract class HelpActivity(private val layoutResId: Int = SharedLayoutRes.help,
                            private val titleResId: Int = SharedStringRes.action_help) : AppCompatActivity() {
    /**
     * Set to true just before a slide starts and cleared only in onAnimationEnd; while it is true,
     * scroll events are ignored.
     */
    @Transient
    private var animating: Boolean = false

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        LocaleHelper.applyLanguage(this, pref, "language")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Language is applied before the layout and title are loaded.
        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        LocaleHelper.applyLanguage(this, pref, "language")

        setContentView(layoutResId)
        setTitle(titleResId)

        val toolbar = findViewById<Toolbar>(SharedIdRes.toolbar)

        setSupportActionBar(toolbar)

        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
        }

        // With a null URL the link is never bound and the view keeps the visibility from the
        // layout; otherwise it shows the URL and opens it with ACTION_VIEW when tapped.
        if (getHomePageUrl() != null) {
            val homePage = findViewById<TextView?>(SharedIdRes.home_page)
            if (homePage != null) {
                homePage.text = getHomePageUrl()
                homePage.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        // The URL is read again at click time, not captured when the listener is
                        // set.
                        val webpage = Uri.parse(getHomePageUrl())
                        val intent = Intent(
                            Intent.ACTION_VIEW,
                            webpage
                        )
                        this@HelpActivity.startActivity(intent)
                    }
                })
                homePage.setVisibility(View.VISIBLE)
            }
        }

        val content = findViewById<TextView?>(SharedIdRes.content)
        if (content != null) {
            // getHelpContent is called from onCreate, so a subclass must be able to build its text
            // at this point.
            content.text = this.getHelpContent()
        }

        AboutHelper.bindApplicationName(this, SharedIdRes.application)
        AboutHelper.bindVersion(this, SharedIdRes.version, SharedStringRes.version)
        VersionChecker.bindCheckVersion(this, SharedIdRes.check_version, SharedStringRes.button_check_update)
        AboutHelper.bindCopyright(this, SharedIdRes.copyright, SharedStringRes.planit_copyright)

        val bottom = findViewById<View?>(SharedIdRes.bottom)

        if (bottom != null) {
            // Looked up only when a bottom bar exists; such a layout is expected to have the
            // scroller too.
            val scroller = findViewById<ResponsiveScrollView>(SharedIdRes.scroller)

            // hide the bottom bar while scrolling down, show it again when scrolling up
            scroller.setOnScrollListener(object : ResponsiveScrollView.OnScrollListener {
                override fun onScrollStarted(scrollView: ResponsiveScrollView) {}

                override fun onScrollChanged(scrollView: ResponsiveScrollView, x: Int, y: Int,
                                             oldX: Int, oldY: Int) {
                    // Skips events while a slide is running and any event with a negative
                    // position.
                    if (animating || y < 0 || oldY < 0) {
                        return
                    }

                    // Example: y=120 and oldY=100 means scrolling down, so a visible bar slides
                    // out; equal positions do nothing. The visibility checks keep repeated scroll
                    // events from starting the same slide again.
                    if (y > oldY) {
                        if (bottom.getVisibility() == View.VISIBLE) {
                            animating = true
                            slideDown(bottom)
                        }
                    } else if (y < oldY) {
                        if (bottom.getVisibility() == View.GONE) {
                            animating = true
                            slideUp(bottom)
                        }
                    }

                }
            })
        }
    }

    /**
     * Returning null leaves the home page link unbound.
     */
    protected abstract fun getHomePageUrl(): String?

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // This is the up arrow enabled on the action bar above; it acts like back. Other items
        // return false without reaching super.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed()
            return true
        }
        return false
    }

    /**
     * The bar stays VISIBLE during the slide; HideAnimationListener sets it to GONE and clears
     * animating only when the animation ends.
     */
    private fun slideDown(bottom: View) {
        val hide = AnimationUtils.loadAnimation(getApplicationContext(),
            SharedAnimRes.slide_down)
        hide.setAnimationListener(HideAnimationListener(
            bottom, this
        ))
        bottom.startAnimation(hide)
    }

    /**
     * Runs only from the GONE state; ShowAnimationListener makes the bar VISIBLE and clears
     * animating at the end.
     */
    private fun slideUp(bottom: View) {
        val show = AnimationUtils.loadAnimation(getApplicationContext(),
            SharedAnimRes.slide_up)
        show.setAnimationListener(ShowAnimationListener(
            bottom, this
        ))
        bottom.startAnimation(show)
    }

    /**
     * Its result becomes the text of the content view during onCreate.
     */
    abstract fun getHelpContent(): CharSequence?

    private class HideAnimationListener(private val view: View, private val activity: HelpActivity) :
        Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) {}

        // Clearing the flag here lets the next scroll direction change start the opposite slide.
        override fun onAnimationEnd(animation: Animation) {
            view.visibility = View.GONE
            activity.animating = false
        }

        override fun onAnimationRepeat(animation: Animation) {}
    }

    private class ShowAnimationListener(private val view: View, private val activity: HelpActivity) :
        Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) {}

        /**
         * Restores visibility after the slide-in finishes, so a later scroll down can hide the bar
         * again.
         */
        override fun onAnimationEnd(animation: Animation) {
            view.visibility = View.VISIBLE
            activity.animating = false
        }

        override fun onAnimationRepeat(animation: Animation) {}
    }
}
