/*
 * Checks which of the given permissions are not yet granted and asks for only those, telling the
 * caller whether a request went out.
 */
package app.menu

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

object PermissionHelper {
    fun requestPermissions(context: Context, requestCode: Int, vararg permission: String): Boolean {
        val needed = filterUngrantedPermissions(context, *permission)
        // Returns true when a request was launched, with the answer arriving later for
        // requestCode; false means everything was already granted. context must be an Activity.
        return if (needed.isNotEmpty()) {
            ActivityCompat.requestPermissions(context as Activity, needed, requestCode)
            true
        } else {
            false
        }
    }

    fun filterUngrantedPermissions(context: Context, vararg permission: String): Array<String> {
        val list = ArrayList<String>()
        for (item in permission) {
            if (!isPermissionGranted(context, item)) {
                list.add(item)
            }
        }
        return list.toTypedArray()
    }

    fun isPermissionGranted(context: Context, permission: String): Boolean {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }
}
