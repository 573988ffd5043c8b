package app.timesync

import android.view.View
import androidx.appcompat.app.AlertDialog

object LocalTimeClickHandler : (View) -> Unit {
    override fun invoke(view: View) {
        // Only shows an explanation; it does not change the setting.
        val builder = AlertDialog.Builder(view.context).setMessage("开启后，可修改本地时间，进行签到，获取体力，提前更新素材等")
        builder.show()
    }
}
