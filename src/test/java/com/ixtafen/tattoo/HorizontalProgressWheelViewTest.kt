/*
 * Feeds a made-up drag to HorizontalProgressWheelView and checks that the listener hears start,
 * each sideways move as a delta from the previous touch point, and finish.
 */
package com.ixtafen.tattoo

import android.app.Application
import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HorizontalProgressWheelViewTest {
    @Test
    fun reportsDragsBetweenStartAndFinish() {
        val wheel = HorizontalProgressWheelView(RuntimeEnvironment.getApplication(), null)
        val events = mutableListOf<String>()
        wheel.setScrollingListener(object : HorizontalProgressWheelView.ScrollingListener {
            override fun onScrollStarted() { events += "start" }
            override fun onScrolled(dx: Float, dy: Float) { events += "$dx,$dy" }
            override fun onScrollFinished() { events += "finish" }
        })
        // Both times are 0 and metaState is 0; only the action and the position matter here.
        fun touch(action: Int, x: Float, y: Float) = wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

        touch(MotionEvent.ACTION_DOWN, 100f, 10f)
        touch(MotionEvent.ACTION_MOVE, 150f, 10f)
        touch(MotionEvent.ACTION_MOVE, 150f, 14f) // no sideways move: nothing reported
        touch(MotionEvent.ACTION_MOVE, 130f, 20f)
        touch(MotionEvent.ACTION_UP, 130f, 20f)

        // The first move gives 150 - 100 = 50. The move to (150, 14) has no x change and is not
        // reported, yet it becomes the new base, so the last move gives 130 - 150 = -20 and 20 -
        // 14 = 6.
        assertEquals(listOf("start", "50.0,0.0", "-20.0,6.0", "finish"), events)
    }
}
