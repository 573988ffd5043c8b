package app.timesync

import android.view.View
import androidx.appcompat.app.AlertDialog

object SkipAuthClickHandler : (View) -> Unit {
    override fun invoke(view: View) {
        // Only shows an explanation; it does not change the setting.
        val builder = AlertDialog.Builder(view.context).setMessage("开启后，可以关闭实名认证窗口，不强制认证")
        builder.show()
    }
}
