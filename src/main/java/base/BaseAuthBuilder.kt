/*
 * A base for dialogs described by a Bundle: subclasses put values into outputBundle, saveState
 * returns it, and createDialog turns a bundle into a Dialog. show copies that bundle and switches
 * the style on. It then shows the dialog directly, or hands it to a new AuthDialogFragment under
 * this class's name so the fragment can rebuild it.
 */
package base

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.FragmentActivity

/**
 * Builds one dialog from a Bundle. On a FragmentActivity the dialog lives in an AuthDialogFragment,
 * which keeps it across activity recreation; on any other context it is shown on its own.
 */
abstract class BaseAuthBuilder(val context: Context, private val style: AuthSdk.DialogStyle) {
    val outputBundle = Bundle()
    val stateHolder = ActionCallback.Delegate()
    /**
     * Set by AuthDialogFragment.attach; it stays null when the dialog is shown on a plain context.
     */
    var fragment: AuthDialogFragment? = null
        internal set

    fun context(): Context = context

    fun callback(): ActionCallback? = fragment

    fun delegate(): ActionCallback.Delegate = stateHolder

    fun withBundle(bundle: Bundle): BaseAuthBuilder {
        // Keys already in outputBundle are overwritten by the new ones.
        outputBundle.putAll(bundle)
        return this
    }

    fun setBundle(bundle: Bundle): BaseAuthBuilder = withBundle(bundle)

    /** Fills the state slots and returns the bundle the dialog is created from. */
    open fun saveState(): Bundle = outputBundle

    /** Takes back the bundle of a dialog recreated with its activity. */
    open fun restoreState(bundle: Bundle): Boolean {
        outputBundle.putAll(bundle)
        return true
    }

    abstract fun createDialog(bundle: Bundle): Dialog

    open fun onDismiss(canceled: Boolean, dialog: DialogInterface) {
        style.setEnabled(false)
    }

    fun show() {
        // The copy keeps the fragment's arguments apart from later writes to outputBundle.
        val bundle = Bundle(saveState())
        style.setEnabled(true)
        val activity = context as? FragmentActivity
        if (activity == null) {
            val dialog = createDialog(bundle)
            // Shown without a fragment, the dialog always reports canceled as false.
            dialog.setOnDismissListener { onDismiss(false, it) }
            dialog.show()
            return
        }
        val host = AuthDialogFragment()
        bundle.putString(AuthDialogFragment.BUILDER_CLASS, javaClass.name)
        host.arguments = bundle
        host.attach(this)
        // The class name is also the fragment tag.
        host.show(activity.supportFragmentManager, javaClass.name)
    }

    fun start() = show()
}
