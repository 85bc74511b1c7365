// Stand-in: PhotoView (uk.co.senab.photoview 1.x, not served by a registry): an ImageView the user
// can zoom with two fingers (1x to 4x). Called members only: the constructor; scaleType is
// ImageView's.
package uk.co.senab.photoview

import android.content.Context
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.ImageView

class PhotoView(context: Context) : ImageView(context) {
    private val detector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val scale = (scaleX * detector.scaleFactor).coerceIn(1f, 4f)
            scaleX = scale
            scaleY = scale
            return true
        }
    })

    override fun onTouchEvent(event: MotionEvent): Boolean {
        detector.onTouchEvent(event)
        return detector.isInProgress || super.onTouchEvent(event)
    }
}
