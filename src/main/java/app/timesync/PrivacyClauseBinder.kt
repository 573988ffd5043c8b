package app.timesync

import android.view.View
import android.widget.TextView
import policy.AppConfig
import policy.ViewIds

internal object PrivacyClauseBinder: (View) -> Unit {
    override fun invoke(view: View) {
        val ctx = view.context
        // Read on each bind, so the row shows the current agreement state.
        val status = AppConfig.isPrivacyAgreed(ctx)
        view.findViewById<TextView>(ViewIds.tvTitle).text = "隐私条款"
        view.findViewById<TextView>(ViewIds.tvValue).text = if (status) "已同意" else "暂未同意"
    }

}
