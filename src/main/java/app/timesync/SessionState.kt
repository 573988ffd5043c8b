/*
 * Process-wide mutable session data, starting unauthenticated with no policy record.
 */
package app.timesync

import app.core.AppConfig
import app.model.SessionConfig
import app.record.PolicyRecord

object SessionState {
    val config = SessionConfig()
    var authState: AppConfig.AuthState = AppConfig.AuthState.UnAuth
    var policyRecord: PolicyRecord? = null
}
