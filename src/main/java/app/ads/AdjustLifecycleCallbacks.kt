/*
 * Forwards activity resume and pause events to the Adjust SDK, so its session tracking follows
 * whichever activity is in the foreground.
 */
package app.ads

import android.app.Activity
import com.adjust.sdk.Adjust

class AdjustLifecycleCallbacks : ActivityLifecycleAdapter() {

    override fun onActivityResumed(activity: Activity) {
        Adjust.onResume()
    }

    override fun onActivityPaused(activity: Activity) {
        Adjust.onPause()
    }

}
