/*
 * Shows a publish-area dialog whose texts are chosen for the domestic or overseas case, with two
 * buttons. createDialog reads PublishArea from the bundle, or writes the default into it, then
 * installs a ClickHandler and binds the views. The left button disables the consent style and
 * opens a ConsentDialog with the stored exit listener, the exit action and the same bundle. The
 * close button calls onExit, clears the delegate state and disables the consent style. The exit
 * listener and action are kept across save and restore in slots 2 and 3 of the delegate state.
 */
package app.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.style.URLSpan
import android.view.View
import android.widget.TextView
import base.ActionCallback
import base.AuthSdk
import base.BaseAuthBuilder
import listener.ClickHandler
import listener.ExitListenerWithResult
import app.core.AppConfig
import app.core.LayoutIds
import app.core.StringIds
import app.core.ThemeIds
import app.core.ViewIds

class PublishAreaDialog private constructor(context: Context) :
    Dialog(context, ThemeIds.dialog), View.OnClickListener {

    /**
     * Starts at the app default and is replaced in createDialog before bindViews reads it.
     */
    private var publishArea: Int = AppConfig.PublishArea.getDefault()
    private var clickHandler: ClickHandler? = null
    private var callback: ActionCallback? = null

    private fun bindViews() {
        setContentView(LayoutIds.publishAreaDialog)
        // Only the value 1 picks the domestic strings. Any other value, for example 2, shows the
        // overseas texts.
        val isDomestic = publishArea == 1
        val titleView = findViewById<TextView>(ViewIds.titleView)
        val descView = findViewById<TextView>(ViewIds.descriptionView)
        val leftBtn = findViewById<TextView>(ViewIds.leftButton)
        val closeBtn = findViewById<TextView>(ViewIds.closeButton)

        titleView.setText(if (isDomestic) StringIds.titleDomestic else StringIds.titleOverseas)
        descView.setText(if (isDomestic) StringIds.descriptionDomestic else StringIds.descriptionOverseas)
        leftBtn.setText(if (isDomestic) StringIds.leftDomestic else StringIds.leftOverseas)
        closeBtn.setText(if (isDomestic) StringIds.rightDomestic else StringIds.rightOverseas)

        findViewById<View>(ViewIds.leftButton)?.setOnClickListener(this)
        findViewById<View>(ViewIds.closeButton)?.setOnClickListener(this)
        setCanceledOnTouchOutside(false)
        setOnKeyListener { _, _, _ ->
            true // 不响应 key 事件
        }
    }

    override fun onClick(view: View?) {
        // A null handler counts as not consumed, so the click is ignored. The callback or dismiss
        // runs only when the handler returns true.
        val consumed = clickHandler?.onClick(view) ?: false
        if (!consumed) return
        callback?.onAction() ?: dismiss()
    }

    class Builder(context: Context) : BaseAuthBuilder(context, AuthSdk.DialogStyles.publishAreaStyle()) {

        private var exitListener: ExitListenerWithResult? = null
        private var exitAction: Function1<*, *>? = null

        fun setExitListener(listener: ExitListenerWithResult?): Builder {
            this.exitListener = listener
            return this
        }

        fun setExitAction(action: Function1<*, *>?): Builder {
            this.exitAction = action
            return this
        }

        override fun saveState(): Bundle {
            // Both slots are written before the base save, so restoreState can read them back into
            // the builder.
            delegate().state()[2] = exitListener
            delegate().state()[3] = exitAction
            return super.saveState()
        }

        override fun restoreState(bundle: Bundle): Boolean {
            (delegate().state()[2] as? ExitListenerWithResult)?.let { setExitListener(it) }
            (delegate().state()[3] as? Function1<*, *>)?.let { setExitAction(it) }
            return super.restoreState(bundle)
        }

        override fun createDialog(bundle: Bundle): PublishAreaDialog {
            // The fields are copied into locals, so the handler uses the values set at creation
            // time rather than later builder changes.
            val listener = exitListener
            val action = exitAction
            val clickHandler = object : ClickHandler {
                override fun onClick(view: View?): Boolean {
                    when (view?.id) {
                        ViewIds.closeButton -> {
                            listener?.onExit()
                            // Clearing the state array drops the stored listener and action, so
                            // they are not restored again.
                            delegate().state().fill(null)
                            AuthSdk.DialogStyles.consentStyle().setEnabled(false)
                        }

                        ViewIds.leftButton -> {
                            AuthSdk.DialogStyles.consentStyle().setEnabled(false)
                            val builder = ConsentDialog.Builder(context)
                            listener?.let { builder.withListener(it) }
                            // The stored action is cast to the URLSpan mapper type that
                            // withCallback takes. The cast is unchecked at runtime.
                            @Suppress("UNCHECKED_CAST") action?.let { builder.withCallback(it as (URLSpan) -> URLSpan?) }
                            builder.withBundle(bundle).start()
                        }
                    }
                    // This always returns true, so PublishAreaDialog.onClick always goes on to the
                    // callback or dismiss.
                    return true
                }
            }
            val dialog = PublishAreaDialog(context())
            dialog.callback = callback()
            if (bundle.containsKey("PublishArea")) {
                dialog.publishArea = bundle.getInt("PublishArea", AppConfig.PublishArea.getDefault())
            } else {
                // Writing the default back means the bundle later passed to ConsentDialog always
                // carries a PublishArea value.
                bundle.putInt("PublishArea", dialog.publishArea)
            }
            dialog.clickHandler = clickHandler
            // This must come after publishArea is set, because bindViews picks every text from
            // publishArea.
            dialog.bindViews()
            return dialog
        }
    }
}
