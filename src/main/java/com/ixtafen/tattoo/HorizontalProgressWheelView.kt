/*
 * Draws evenly spaced vertical ticks that follow the finger sideways, and reports each drag to one
 * listener. Touch handling keeps the last position, turns each move into a delta and folds it into
 * offset. onDraw lays the ticks out from that offset, so the wheel appears endless.
 */
package com.ixtafen.tattoo

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * A wheel of tick lines dragged sideways: each move is reported as onScrolled(dx, dy) in pixels,
 * between onScrollStarted (finger down) and onScrollFinished (finger up).
 */
class HorizontalProgressWheelView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    interface ScrollingListener {
        fun onScrollStarted()
        fun onScrolled(dx: Float, dy: Float)
        fun onScrollFinished()
    }

    private var listener: ScrollingListener? = null
    private var lastX = 0f
    private var lastY = 0f
    /** The ticks move with the drag. */
    private var offset = 0f
    /**
     * 12 dp in pixels; with density 2 the ticks are 24 pixels apart.
     */
    private val tickSpacing = 12 * resources.displayMetrics.density
    private val tickPaint = Paint().apply {
        color = 0xFFFFFFFF.toInt()
        strokeWidth = resources.displayMetrics.density
    }

    fun setScrollingListener(listener: ScrollingListener) {
        this.listener = listener
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastX = event.x
                lastY = event.y
                listener?.onScrollStarted()
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = event.x - lastX
                val dy = event.y - lastY
                lastX = event.x
                lastY = event.y
                // A move with no horizontal change is not reported even if dy changed, though
                // lastX and lastY were already updated above.
                if (dx != 0f) {
                    // Kotlin's % keeps the sign of the dividend, so offset stays strictly between
                    // minus and plus one spacing. Example with 24-pixel spacing: an offset of 10
                    // and a drag of -40 give -30 % 24 = -6.
                    offset = (offset + dx) % tickSpacing
                    invalidate()
                    listener?.onScrolled(dx, dy)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> listener?.onScrollFinished()
        }
        // Always true, so the view claims the whole gesture and keeps getting moves after the down
        // event.
        return true
    }

    override fun onDraw(canvas: Canvas) {
        var x = offset
        // A negative offset is shifted by one spacing so drawing starts at the first tick inside
        // the view: -6 becomes 18.
        if (x < 0) x += tickSpacing
        while (x < width) {
            // Each tick spans the middle half of the view's height.
            canvas.drawLine(x, height / 4f, x, height * 3 / 4f, tickPaint)
            x += tickSpacing
        }
    }
}
