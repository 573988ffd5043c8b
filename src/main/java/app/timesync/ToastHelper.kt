/*
 * Shows centered toasts whose view is a TextView inflated from LayoutIds.toastText. The methods
 * differ only in duration and in whether the text is a string resource id or a plain string.
 */
package app.timesync

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.TextView
import android.widget.Toast
import app.core.LayoutIds

object ToastHelper {


    fun showShortToast(context: Context, resid: Int) {
        val inflater = LayoutInflater.from(context)
        // The cast throws ClassCastException if the layout's root is not a TextView. With no
        // parent given, the root's layout params are not applied.
        val view = inflater.inflate(LayoutIds.toastText, null) as TextView
        view.setText(resid)
        val toast = Toast(context)
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.setDuration(Toast.LENGTH_SHORT)
        toast.setView(view)
        toast.show()
    }
    fun showLongToast(context: Context, resid : Int) {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(LayoutIds.toastText, null) as TextView
        view.setText(resid)
        val toast = Toast(context)
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.setDuration(Toast.LENGTH_LONG)
        toast.setView(view)
        toast.show()
    }
    fun showLongMessage(context: Context, res: String) {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(LayoutIds.toastText, null) as TextView
        // Shows the string as given, with no resource lookup.
        view.setText(res)
        val toast = Toast(context)
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.setDuration(Toast.LENGTH_LONG)
        toast.setView(view)
        toast.show()
    }

}
