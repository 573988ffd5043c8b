/*
 * Points at one app resource so its package can be resolved.
 */
package app.ads

import com.ixtafen.tattoo.R

object ResourceIds {
    /**
     * Any resource of the app's own; its package is where StringResourceLookup looks names up.
     */
    val packageRes get() = R.string.app_name
}
