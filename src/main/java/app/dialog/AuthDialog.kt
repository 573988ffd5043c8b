/*
 * Shows an authorization dialog that cannot be cancelled and has an auth button and a close
 * button. Its Builder creates the dialog, gives it the base callback and an AuthClickListener, and
 * each click runs that listener first, then the callback, or a dismiss when no callback is set.
 * The listener hands the click to the companion dispatchClick. For the auth button it opens a
 * RequestDialog. For the close button it records the unauthorized mode, clears the saved state and
 * disables the auth style. The switch provider is kept across save and restore in slot 3 of the
 * delegate's state array.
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
import listener.AuthListener
import listener.AuthSwitchProvider
import sdk.LayoutIds
import sdk.ThemeIds
import sdk.ViewIds

/**
 * The dialog is its own click listener, so both buttons share one handler. The constructor is
 * private, so instances come only from Builder.createDialog.
 */
class AuthDialog private constructor(context: Context) : Dialog(context, ThemeIds.dialog), View.OnClickListener {

    private var externalClickListener: View.OnClickListener? = null
    private var callback: ActionCallback? = null

    init {
        setContentView(LayoutIds.authDialog)
        findViewById<View>(ViewIds.authButton)?.setOnClickListener(this)
        findViewById<View>(ViewIds.closeButton)?.setOnClickListener(this)
        // Outside touches and every key event, Back included, are consumed, so the dialog closes
        // only through its buttons.
        setCanceledOnTouchOutside(false)
        setOnKeyListener { _, _, _ ->
            true // 不响应 key 事件
        }
    }

    override fun onClick(view: View?) {
        externalClickListener?.onClick(view)
        // The external listener runs first, so its work, such as starting the request dialog,
        // happens before the callback. The dialog dismisses itself only when no callback is set or
        // onAction yields null.
        callback?.onAction() ?: dismiss()
    }

    class Builder(context: Context) : BaseAuthBuilder(context, AuthSdk.DialogStyles.authStyle()) {

        private var listener: AuthSwitchProvider? = null

        fun setListener(provider: AuthSwitchProvider?): Builder {
            this.listener = provider
            return this
        }

        // 退出监听器不会被保存，也不会传给点击处理
        fun setExitListener(listener: AuthListener?): Builder {
            return this
        }

        override fun createDialog(bundle: Bundle): AuthDialog {
            val click = AuthClickListener(this, null, bundle)
            val dialog = AuthDialog(context())
            setCallback(dialog, callback())
            setClickListener(dialog, click)
            return dialog
        }

        override fun saveState(): Bundle? {
            // Slot 2 is cleared and slot 3 keeps the switch provider, so restoreState can hand it
            // back through setListener.
            delegate().state()[2] = null
            delegate().state()[3] = listener
            return super.saveState()
        }

        override fun restoreState(bundle: Bundle?): Boolean {
            (delegate().state()[2] as? AuthListener)?.let { setExitListener(it) }
            (delegate().state()[3] as? AuthSwitchProvider)?.let { setListener(it) }
            return super.restoreState(bundle)
        }

        companion object {
            private fun onButtonClicked(
                b: Builder,
                listener: AuthListener?,
                bundle: Bundle,
                view: View?
            ) {
                when (view?.id) {
                    ViewIds.authButton -> {
                        // The auth style is disabled before the follow-up RequestDialog starts
                        // with the same bundle and, when present, the same provider.
                        AuthSdk.DialogStyles.authState().setEnabled(false)
                        val builder = RequestDialog.Builder(b.context())
                        listener?.let { builder.setListener(it) }
                        b.listener?.let { builder.setProvider(it) }
                        builder.withBundle(bundle).start()
                    }

                    ViewIds.closeButton -> {
                        // The UnAuth user property is set only when the bundle's CloseAuthMode
                        // flag is absent or false.
                        if (!bundle.getBoolean("CloseAuthMode", false)) {
                            AnalyticsRouter.get().setUserProperty(b.context(), "auth_mode", "UnAuth")
                        }
                        listener?.onExit()
                        // Clearing every state slot drops the stored provider, so a later restore
                        // does not bring it back.
                        b.delegate().state().fill(null)
                        AuthSdk.DialogStyles.authState().setEnabled(false)
                    }
                }
            }

            /**
             * Public entry point that AuthClickListener uses to reach the private onButtonClicked.
             */
            fun dispatchClick(
                builder: Builder,
                listener: AuthListener?,
                bundle: Bundle,
                view: View?
            ) {
                onButtonClicked(builder, listener, bundle, view)
            }
        }
    }

    companion object {
        /**
         * These companion setters let the nested Builder assign the dialog's private fields.
         */
        private fun setClickListener(c: AuthDialog, listener: View.OnClickListener?) {
            c.externalClickListener = listener
        }

        private fun setCallback(c: AuthDialog, callback: ActionCallback?) {
            c.callback = callback
        }
    }
}

/**
 * Passes a view click to the Builder's companion dispatch, along with the builder, listener and
 * bundle captured at creation.
 */
class AuthClickListener(
    private val builder: AuthDialog.Builder,
    private val listener: AuthListener?,
    private val bundle: Bundle
) : View.OnClickListener {
    override fun onClick(view: View?) {
        AuthDialog.Builder.dispatchClick(builder, listener, bundle, view)
    }
}
