/*
 * Exposes the layout of the analytics debug edit-text view.
 */
package app.resources

import com.ixtafen.tattoo.R

object ResourceIds {
    val editTextLayout = R.layout.analytics_debug_edit_text
}
