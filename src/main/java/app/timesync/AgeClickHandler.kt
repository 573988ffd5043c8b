package app.timesync

import android.view.View
import androidx.appcompat.app.AlertDialog

internal object AgeClickHandler : (View) -> Unit {
    override fun invoke(view: View) {
        // Assumes the debug age item was built, which is the only place this handler is attached.
        PrivacyPolicy.getAgeInfo()!!.let {
            // A non-positive age is shown as unauthenticated.
            if ((it.value as Int) <= 0) {
                AlertDialog.Builder(view.context).setMessage("未认证身份信息").show()
            } else {
                AlertDialog.Builder(view.context).setMessage("修改用户当前年龄").show()
            }
        }
    }

}
