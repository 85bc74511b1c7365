package com.dorvodor.photographertools.common

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import androidx.lifecycle.lifecycleScope
import app.ephemeris.EphemerisOverlay
import app.tools.ToolsOverlay
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class OverlayView: View {
    var mEphemerisOverlay: EphemerisOverlay? = null
    var mToolsOverlay: ToolsOverlay? = null
    var mEphemerisOverlayVisible = true
    var mToolsOverlayVisible = true

    enum class DownState {
        None,
        Camera,
        Scene,
        Angle1,
        Angle2,
        BothAngles,
        ElevationAngle,
        CameraLock,
        SceneLock,
        Aperture,
    }

    @Transient
    var mDown = DownState.None

    constructor(context: Context)
    : super(context)

    /**
     * Constructor taking a context and an attribute set. This
     * constructor is used by the layout engine to construct a [View] from a
     * set of XML attributes.
     *
     * @param context     An implementation of [Context].
     * @param attrs An AttributeSet.
     */
    constructor(context: Context, attrs: AttributeSet?)
    : super(context, attrs)

    /**
     * Constructor taking a context and an attribute set, as well as a
     * default style attribute.
     *
     * @param context     An implementation of [Context].
     * @param attrs An AttributeSet.
     * @param defStyle The default style attribute.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int)
    : super(context, attrs, defStyle)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.save()
        val appState = MainActivity.shared
        if (appState.isEphemerisEnabled && mEphemerisOverlayVisible) {
            mEphemerisOverlay?.draw(canvas, width, height)
        }

        if (mToolsOverlayVisible) {
            mToolsOverlay?.draw(canvas)
        }

        canvas.restore()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w != oldw || h != oldh) {
            val appState = MainActivity.shared
            if (appState.mainActivity().isMapInitialized) {
                appState.mainActivity().invalidateLayers(IdRes.layer_ground)
                if (!appState.isRedrawPending) {
                    appState.mainActivity().lifecycleScope.launch {
                        delay(100)
                        appState.mainActivity().refreshMap()
                    }
                }
            }
        }
    }
}
