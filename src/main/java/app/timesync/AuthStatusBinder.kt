package app.timesync

import android.view.View
import android.widget.TextView
import policy.AppConfig
import policy.ViewIds

internal object AuthStatusBinder : (View) -> Unit {
    override fun invoke(view: View) {
        val ctx = view.context
        val status = AppConfig.getAuthState(ctx)
        view.findViewById<TextView>(ViewIds.tvTitle).text = "实名认证(点击调用)"
        val tvStatus = view.findViewById<TextView>(ViewIds.tvValue)
        // This is an exhaustive when with no else, so adding a new AuthState value fails
        // compilation until it is mapped here.
        tvStatus.text = when (status) {
            AppConfig.AuthState.UnAuth -> "未认证"
            AppConfig.AuthState.SkippedAuth -> "已跳过认证"
            AppConfig.AuthState.LocalIDCardNoAuth -> "身份证简单校验"
            AppConfig.AuthState.ServiceAutoPassAuth -> "服务器假验证"
            AppConfig.AuthState.DatabaseCompareAuth -> "数据库对比验证"
            AppConfig.AuthState.RealAuth -> "已联网实名验证"
        }
    }
}
