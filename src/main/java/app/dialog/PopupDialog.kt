/*
 * Shows a popup that cannot be cancelled, with confirm and dismiss buttons. Either button runs the
 * base callback, or dismisses when none is set. The Builder creates the dialog with that callback
 * and no dismiss handler, logs a non_gametime popup event only on a fresh show, and clears slot 2
 * of the delegate state before saving.
 */
package app.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import app.analytics.dispatch.AnalyticsRouter
import base.ActionCallback
import base.AuthSdk
import base.BaseAuthBuilder
import listener.DismissHandler
import sdk.LayoutIds
import sdk.ThemeIds
import sdk.ViewIds

class PopupDialog private constructor(context: Context) : Dialog(context, ThemeIds.dialog), View.OnClickListener {

    private var dismissHandler: DismissHandler? = null
    private var callback: ActionCallback? = null

    init {
        setContentView(LayoutIds.popupDialog)
        findViewById<View>(ViewIds.confirmButton)?.setOnClickListener(this)
        findViewById<View>(ViewIds.dismissButton)?.setOnClickListener(this)
        // Outside touches and all keys are consumed, so only the two buttons close the popup.
        setCanceledOnTouchOutside(false)
        setOnKeyListener { _, _, _ ->
            true // 不响应 key 事件
        }
    }

    override fun onClick(view: View?) {
        // Both buttons take the same path, because the clicked view is never inspected.
        callback?.onAction() ?: dismiss()
    }

    class Builder(context: Context) : BaseAuthBuilder(context, AuthSdk.DialogStyles.popupStyle()) {

        override fun createDialog(bundle: Bundle): Dialog {
            val dialog = PopupDialog(context())
            setCallback(dialog, callback())
            setHandler(dialog, null)
            return dialog
        }

        override fun onDialogShown(restored: Boolean, dialog: Dialog) {
            // Restored shows are not logged, so one popup produces one event.
            if (!restored) {
                AnalyticsRouter.get().logEvent(context(), "popup_window", mapOf("popup_id" to "non_gametime"))
            }
            super.onDialogShown(restored, dialog)
        }

        override fun saveState(): Bundle? {
            delegate().state()[2] = null
            return super.saveState()
        }

        override fun restoreState(bundle: Bundle?): Boolean {
            delegate().state()[2] as? DismissHandler
            return super.restoreState(bundle)
        }
    }

    companion object {
        private fun setHandler(g: PopupDialog, c: DismissHandler?) {
            g.dismissHandler = c
        }

        private fun setCallback(g: PopupDialog, b1: ActionCallback?) {
            g.callback = b1
        }

        private var enabledFlag: Boolean = AuthSdk.DialogStyles.popupStyle().isEnabled()
    }
}
