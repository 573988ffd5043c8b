/*
 * Declares how a builder's dialog asks its host to close it, and four fixed slots for state the
 * host carries over.
 */
package base

/**
 * The host of a dialog built by a BaseAuthBuilder. onAction closes the dialog through its host and
 * returns null when there is no host to do it, so the caller dismisses the dialog itself.
 */
interface ActionCallback {
    fun onAction(): Unit?

    /**
     * Slots that outlive the builder while its dialog is shown, e.g. listeners that cannot go into
     * a Bundle. A builder recreated with its activity gets them back in restoreState.
     */
    class Delegate {
        // Always four slots; rebuild copies all of them into a new builder.
        val values = arrayOfNulls<Any?>(4)

        // Returns the same array, so writes through it change the slots.
        fun state(): Array<Any?> = values
    }
}
