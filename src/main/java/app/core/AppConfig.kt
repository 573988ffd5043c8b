/*
 * Holds the constants ConsentDialog reads to choose the area, the button placement and the
 * disagree behavior. The enum values are the integers stored in bundles and remote config.
 */
package app.core

/** Settings of the consent dialogs. */
object AppConfig {
    /** 1 is the domestic area (China); any other value is overseas. This app publishes overseas. */
    object PublishArea {
        /**
         * Returns 2, so only an explicit area of 1 changes the dialog.
         */
        fun getDefault(): Int = 2
    }

    /** Where the disagree button goes; OnLineCtrl leaves it to remote config. */
    enum class DisagreeState(val value: Int) {
        OnLineCtrl(0),
        OnBottom(1),
        OnLeft(2),
        Invisible(3),
    }

    /** What a disagree tap does; OnLineCtrl leaves it to remote config. */
    enum class DisagreeAction(val value: Int) {
        OnLineCtrl(0),
        ShowDialog(1),
        Exit(2),
        ShowToast(3),
    }

    enum class AuthState {
        UnAuth,
    }
}
