package app.timesync

import android.view.View
import android.widget.TextView
import policy.AppConfig
import policy.ViewIds

internal object GameTimeBinder : (View) -> Unit {
    override fun invoke(view: View) {
        view.findViewById<TextView>(ViewIds.tvTitle).text = "处于可游戏时间(仅国内)"
        // Evaluated on each bind, so it shows the state at bind time.
        view.findViewById<TextView>(ViewIds.tvValue).text = if (AppConfig.isInGameTime(view.context)) "是" else "否"
    }
}
