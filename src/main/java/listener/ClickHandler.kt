/*
 * view may be null, so implementations must not rely on a clicked view.
 */
package listener

import android.view.View

/** Handles a dialog's button click; true when the dialog should close. */
interface ClickHandler {
    fun onClick(view: View?): Boolean
}
