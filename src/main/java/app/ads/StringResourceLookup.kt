/*
 * Looks up string resources by name in the package owning ResourceIds.packageRes, returning an
 * empty string when getIdentifier finds none (id 0).
 */
package app.ads

import android.content.Context
import android.content.res.Resources

class StringResourceLookup(context: Context) {
    private val resources: Resources = context.resources
    private val packageName: String = resources.getResourcePackageName(ResourceIds.packageRes)

    fun getString(name: String): String {
        val resId = resources.getIdentifier(name, "string", packageName)
        return if (resId == 0) "" else resources.getString(resId)
    }
}
