/*
 * Holds two shared dialog-style flags, for consent and publish area, that builders switch on in
 * show and off on dismiss.
 */
package base

/**
 * One style per kind of dialog. Its flag is set while a dialog of that kind is shown; callers
 * clear it when they hand over to the next dialog.
 */
object AuthSdk {
    class DialogStyle {
        private var enabled = false

        fun setEnabled(enabled: Boolean) {
            this.enabled = enabled
        }
    }

    object DialogStyles {
        private val consent = DialogStyle()
        private val publishArea = DialogStyle()

        fun consentStyle(): DialogStyle = consent

        fun publishAreaStyle(): DialogStyle = publishArea
    }
}
