/*
 * Pager adapter that shows a list of image sources, each in a PhotoView that Glide loads. addItems
 * appends sources, getCount reports how many there are, and c builds a view for a position.
 */
package com.dorvodor.photographertools.common

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import uk.co.senab.photoview.PhotoView

class PhotoPagerAdapter(private val mContext: Context) : a2.a_2() {
    private val items = mutableListOf<String>()
    private var scaleType: ImageView.ScaleType? = null

    override fun getCount(): Int = items.size

    override fun c(position: Int): PhotoView {
        var photoView : PhotoView? = null
        if (items.size > position) {
            // A new view is created on every call, and Glide loads the item's source into it.
            photoView = PhotoView(mContext)
            if (scaleType != null) {
                photoView.scaleType = scaleType
            }
            Glide.with(mContext)
                    .load(items[position])
                    .into(photoView)
        }
        return photoView!!
    }

    override fun g(position: Int) {
    }

    fun addItems(items: List<String>?) {
        this.items.addAll(items!!)
    }

    companion object {
        private val tag : String = PhotoPagerAdapter::class.java.simpleName
    }

}
