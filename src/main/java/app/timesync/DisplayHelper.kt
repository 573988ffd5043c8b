package app.timesync

import android.content.Context
import android.content.res.Configuration

object DisplayHelper {
    // 获取状态栏高度
    fun getStatusBarHeight(context: Context): Int {
        var statusBarHeight = 0
        try {
            // Reflection on an internal resource class. Any failure, such as a missing class or
            // field, is caught and the method returns 0.
            val dimenClass = Class.forName("com.android.internal.R\$dimen")
            val dimens = dimenClass.newInstance()
            val field = dimenClass.getField("status_bar_height")
            // The field holds a resource id, not a size. The next line resolves it to pixels.
            statusBarHeight = Integer.parseInt(field[dimens].toString())
            statusBarHeight = context.resources.getDimensionPixelSize(statusBarHeight)
        } catch (e: Exception) {
            e.printStackTrace()
            statusBarHeight = 0
        }
        return statusBarHeight
    }

    fun isLargeScreen(ctx: Context): Boolean {
        val sl = ctx.resources.configuration.screenLayout
        // Masks out the size bits only. Both LARGE and XLARGE count as large.
        return (sl and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    fun isPortrait(ctx: Context): Boolean {
        return ctx.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
    }
}
