/*
 * Reports each activity's resume and pause to Umeng's MobclickAgent wherever these lifecycle
 * callbacks are registered.
 */
package app.ads

import android.app.Activity
import com.umeng.analytics.MobclickAgent

class UmengLifecycleCallbacks : ActivityLifecycleAdapter() {
    override fun onActivityPaused(activity: Activity) {
        MobclickAgent.onPause(activity)
    }

    override fun onActivityResumed(activity: Activity) {
        MobclickAgent.onResume(activity)
    }
}
