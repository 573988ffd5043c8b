/*
 * Shows policy text as HTML in a WebView, styled from values in the builder's bundle. createDialog
 * creates the dialog and copies the optional color, account, custom account and content type
 * entries into its PolicyText. Only after that does it call loadContent, which inflates the layout
 * and renders policyText.html(). The dismiss button calls the base callback, or dismisses when
 * there is none. The Builder logs a PolicyContent popup event only on a fresh show.
 */
package app.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import app.analytics.dispatch.AnalyticsRouter
import base.ActionCallback
import base.AuthSdk
import base.BaseAuthBuilder
import policy.PolicyText
import sdk.AppConfig
import sdk.LayoutIds
import sdk.ThemeIds
import sdk.ViewIds

class PolicyDialog private constructor(context: Context) : Dialog(context, ThemeIds.policyDialog) {

    private var callback: ActionCallback? = null
    /**
     * This is resolved from AppConfig when the dialog is built, so createDialog can change it
     * before loadContent reads it.
     */
    private val policyText: PolicyText = AppConfig.policyTextFor(context)

    private fun loadContent() {
        setContentView(LayoutIds.policyDialog)
        findViewById<View>(ViewIds.dismissButton)?.setOnClickListener { view ->
            onDismissClick(this, view)
        }
        val webView = findViewById<WebView>(ViewIds.policyWebView)
        // With a null base URL and a null history URL, the HTML loads as a standalone page in
        // UTF-8.
        webView.loadDataWithBaseURL(
            null,
            policyText.html(),
            "text/html",
            "UTF-8",
            null
        )
    }

    class Builder(context: Context) : BaseAuthBuilder(context, AuthSdk.DialogStyles.policyStyle()) {
        override fun createDialog(bundle: Bundle): Dialog {
            val dialog = PolicyDialog(context())
            dialog.callback = callback()
            // Each setting is applied only when its key exists, so PolicyText keeps its own values
            // for keys the bundle lacks.
            if (bundle.containsKey("PolicyTextColor")) {
                getPolicyText(dialog).setTextColor(bundle.getInt("PolicyTextColor", 4013373))
            }
            if (bundle.containsKey("PolicyBgColor")) {
                getPolicyText(dialog).setBackgroundColor(bundle.getInt("PolicyBgColor", -1))
            }
            if (bundle.containsKey("PolicyAccount")) {
                val code = bundle.getInt("PolicyAccount", 0)
                // An account code that matches no AccountType is ignored.
                AppConfig.AccountType.values().find { it.code == code }?.let {
                    getPolicyText(dialog).setAccount(it)
                }
            }
            // A custom account needs both the account key and the email key. The CN flag defaults
            // to false.
            if (bundle.containsKey("PolicyCustomAccount") && bundle.containsKey("PolicyEmail")) {
                getPolicyText(dialog).setCustomAccount(
                    bundle.getString("PolicyCustomAccount", ""),
                    bundle.getString("PolicyEmail", ""),
                    bundle.getBoolean("PolicyIsCNAccount", false)
                )
            }
            if (bundle.containsKey("PolicyContentType")) {
                getPolicyText(dialog).setContentType(bundle.getInt("PolicyContentType", 1))
            }
            // This must follow the setters above, because html() is read here.
            dialog.loadContent()
            return dialog
        }

        override fun onDialogShown(restored: Boolean, dialog: Dialog) {
            if (!restored) {
                AnalyticsRouter.get().logEvent(context(), "popup_window", mapOf("popup_id" to "PolicyContent"))
            }
            super.onDialogShown(restored, dialog)
        }

        override fun setOnDismissListener(onDismissListener: DialogInterface.OnDismissListener): Builder {
            super.setOnDismissListener(onDismissListener)
            return this
        }
    }

    companion object {
        private fun onDismissClick(dialog: PolicyDialog, view: View?) {
            dialog.callback?.onAction() ?: dialog.dismiss()
        }

        private fun getPolicyText(dialog: PolicyDialog): PolicyText = dialog.policyText
    }
}
