package app.timesync

import android.content.Context
import policy.AppConfig

object AuthPageOpener : (Context) -> Unit {
    override fun invoke(context: Context) {
        // Falls back to a fixed app id when the holder returns null.
        AppConfig.getRealNameBuilder(context).setAppId(AuthApiHolder.getAppId(context) ?: "YOUR_AUTH_APP_ID").build().show()
    }
}
