// Stand-in: ImagePager (com.celerysoft.imagepager, not served by a registry): a swipe pager over
// the pictures of an a2.a_2 adapter with a dot indicator at the bottom. Called members only:
// setIndicator, setAdapter, e (show a picture), the image and page click listeners.
package com.celerysoft.imagepager

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.celerysoft.imagepager.view.indicator.DotIndicator

class ImagePager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    fun interface OnImageClickListener {
        fun onImageClick(position: Int)
    }

    fun interface OnPageClickListener {
        fun onPageClick(position: Int)
    }

    private val pager = ViewPager(context)
    private var indicator: DotIndicator? = null
    private var imageClickListener: OnImageClickListener? = null

    init {
        addView(pager, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                indicator?.select(position)
            }
        })
    }

    fun setIndicator(indicator: DotIndicator) {
        this.indicator?.let { removeView(it) }
        this.indicator = indicator
        addView(indicator, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))
    }

    fun setAdapter(adapter: a2.a_2) {
        pager.adapter = object : PagerAdapter() {
            override fun getCount(): Int = adapter.getCount()

            override fun isViewFromObject(view: View, item: Any): Boolean = view === item

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val view = adapter.c(position)
                view.setOnClickListener { imageClickListener?.onImageClick(position) }
                container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                return view
            }

            override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
                container.removeView(item as View)
                adapter.g(position)
            }
        }
        indicator?.setCount(adapter.getCount())
        indicator?.select(pager.currentItem)
    }

    /** Shows the picture at position. */
    fun e(position: Int) {
        pager.currentItem = position
        indicator?.select(pager.currentItem)
    }

    /** The picture shown now. */
    fun getCurrentImage(): Int = pager.currentItem

    fun setOnImageClickListener(listener: OnImageClickListener?) {
        imageClickListener = listener
    }

    /** A tap on the pager outside the picture. */
    fun setOnPageClickListener(listener: OnPageClickListener?) {
        pager.setOnClickListener(if (listener == null) null else View.OnClickListener { listener.onPageClick(pager.currentItem) })
    }
}
