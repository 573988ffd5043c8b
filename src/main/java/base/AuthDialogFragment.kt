/*
 * A retained DialogFragment that creates its dialog through a BaseAuthBuilder and reports
 * dismissal back to it. attach links fragment and builder both ways and keeps the builder's slots.
 * onCreateDialog reuses the builder while its context is the current activity; otherwise it
 * rebuilds one from the class name in the arguments.
 */
package base

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment

/**
 * Hosts a BaseAuthBuilder's dialog. The instance is retained, so after the activity is recreated
 * it builds the dialog again with a new builder of the same class that gets the old state slots.
 */
class AuthDialogFragment : DialogFragment(), ActionCallback {
    private var builder: BaseAuthBuilder? = null
    private var state: ActionCallback.Delegate? = null
    /**
     * Set by onCancel, so onDismiss can tell a cancel from any other close.
     */
    private var canceled = false

    init {
        @Suppress("DEPRECATION")
        retainInstance = true
    }

    internal fun attach(builder: BaseAuthBuilder) {
        this.builder = builder
        state = builder.stateHolder
        builder.fragment = this
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        // After recreation the old builder still holds the previous activity, so the identity
        // check fails and a new builder is made.
        val current = builder?.takeIf { it.context === activity } ?: rebuild(args)
        return current.createDialog(args)
    }

    private fun rebuild(args: Bundle): BaseAuthBuilder {
        // The builder class must have a public constructor taking a Context; show stored its name
        // in the arguments.
        val rebuilt = Class.forName(args.getString(BUILDER_CLASS)!!)
            .getConstructor(Context::class.java)
            .newInstance(requireActivity()) as BaseAuthBuilder
        // The slots are copied before restoreState, so restoreState already sees them.
        state?.values?.copyInto(rebuilt.stateHolder.values)
        attach(rebuilt)
        rebuilt.restoreState(args)
        return rebuilt
    }

    /**
     * Allows state loss so the close still works after the activity saved its state.
     */
    override fun onAction(): Unit? = if (isAdded) dismissAllowingStateLoss() else null

    override fun onCancel(dialog: DialogInterface) {
        canceled = true
        super.onCancel(dialog)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // canceled is true only when onCancel ran first.
        builder?.onDismiss(canceled, dialog)
    }

    companion object {
        const val BUILDER_CLASS = "AuthBuilderClass"
    }
}
