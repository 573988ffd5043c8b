/*
 * Shows a network-error dialog with a confirm button and a settings button. Any click ends in the
 * base callback, or in a dismiss when there is none. Before that, the settings button logs a
 * goto_setting click and opens the system settings screen through startActivitySafely. The Builder
 * creates the dialog with the base callback and no result listener, and logs a networkError popup
 * event only on a fresh show. It also overrides the show and dismiss listener setters so that
 * chained calls keep this Builder type.
 */
package app.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import app.analytics.dispatch.AnalyticsRouter
import base.ActionCallback
import base.AuthSdk
import base.BaseAuthBuilder
import com.safedk.android.utils.Logger
import listener.ClickResultListener
import sdk.LayoutIds
import sdk.ThemeIds
import sdk.ViewIds

class NetworkErrorDialog private constructor(context: Context) : Dialog(context, ThemeIds.dialog), View.OnClickListener {

    private var resultListener: ClickResultListener? = null
    private var callback: ActionCallback? = null

    init {
        setContentView(LayoutIds.networkErrorDialog)
        // Unlike the auth dialog, this one leaves outside touches and key events to the Dialog
        // defaults.
        findViewById<View>(ViewIds.confirmButton)?.setOnClickListener(this)
        findViewById<View>(ViewIds.settingsButton)?.setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        if (view?.id == ViewIds.settingsButton) {
            AnalyticsRouter.get().logEvent(context, "button_click", mapOf("button_id" to "goto_setting"))
            // The generic settings action opens the device Settings screen. The click then still
            // falls through to the callback or dismiss below.
            startActivitySafely(context, Intent("android.settings.SETTINGS"))
        }

        callback?.onAction() ?: dismiss()
    }

    class Builder(context: Context) : BaseAuthBuilder(context, AuthSdk.DialogStyles.networkErrorStyle()) {

        override fun createDialog(bundle: Bundle): Dialog {
            val dialog = NetworkErrorDialog(context())
            setCallback(dialog, callback())
            setListener(dialog, null)
            return dialog
        }

        override fun onDialogShown(restored: Boolean, dialog: Dialog) {
            // This is skipped when the dialog is restored, so a recreated dialog is not logged as
            // a second popup.
            if (!restored) {
                AnalyticsRouter.get().logEvent(context(), "popup_window", mapOf("popup_id" to "networkError"))
            }
            super.onDialogShown(restored, dialog)
        }

        override fun onDialogDismissed(restored: Boolean, dialog: DialogInterface) {
            super.onDialogDismissed(restored, dialog)
        }

        override fun saveState(): Bundle? {
            // Slot 2 is cleared before the base class saves, so no listener object is kept across
            // the save.
            delegate().state()[2] = null
            return super.saveState()
        }

        override fun restoreState(bundle: Bundle?): Boolean {
            delegate().state()[2] as? ClickResultListener
            return super.restoreState(bundle)
        }

        /**
         * The override only narrows the return type, so calls can keep chaining on this Builder.
         */
        override fun setOnDismissListener(onDismissListener: DialogInterface.OnDismissListener): Builder {
            super.setOnDismissListener(onDismissListener)
            return this
        }

        override fun setOnShowListener(onShowListener: DialogInterface.OnShowListener): Builder {
            super.setOnShowListener(onShowListener)
            return this
        }
    }

    companion object {
        private var settingsEnabled: Boolean = AuthSdk.DialogStyles.networkErrorStyle().isEnabled()
        private var enabled: Boolean = false

        fun setEnabled(value: Boolean) {
            enabled = value
        }

        private fun setCallback(h1: NetworkErrorDialog, b1: ActionCallback?) {
            h1.callback = b1
        }

        private fun setListener(h1: NetworkErrorDialog, listener: ClickResultListener?) {
            h1.resultListener = listener
        }

        // 经 SafeDK 记录后再启动 Activity
        @JvmStatic
        fun startActivitySafely(context: Context, intent: Intent?) {
            // The log line is written even when intent is null. A null intent then returns without
            // starting anything.
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) {
                return
            }
            context.startActivity(intent)
        }
    }
}
