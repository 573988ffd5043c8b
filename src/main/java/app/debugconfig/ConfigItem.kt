/*
 * Represents one remote-configuration key as a row in the debug panel. A tap shows the key, value
 * and source in a dialog and copies to the clipboard. A long press opens an editor that writes a
 * changed value to DebuggerDataManager.POOL under "config_<key>", but only when ConfigDebugger's
 * edit switch is on. ConfigDebugger.putConfig creates these items and replaces their value.
 */
package app.debugconfig

import app.layout.LayoutIds
import app.config.ConfigResolver.ValueSource
import app.value.ConfigValue

import com.ixtafen.debugger.DebuggerDataManager
import com.ixtafen.debugger.item.RecyclerItem

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText

import androidx.appcompat.app.AlertDialog

/**
 * value is a var because putConfig swaps in a new ConfigValue for an existing row instead of
 * adding another.
 */
class ConfigItem(val key: String, var value: ConfigValue) : RecyclerItem(null), View.OnClickListener {

    init {
        // Registered at construction, so every item carries the editor without setup by the
        // caller.
        setOnLongClick(LongClickEditAction(this))
    }

    // Matches either a plain key string or another item with the same key.
    override fun a(other: Any?): Boolean =
        if (other is String) {
            key == other
        } else {
            other is ConfigItem && key == other.key
        }

    override fun onClick(v: View?) {
        // Acts only when the clicked view is tagged with this item, so clicks on views bound to
        // other items are ignored.
        if (v != null && v.tag == this) {
            val source = when(value.source) {
                ValueSource.STATIC -> "应用内默认值"
                ValueSource.LOCAL_CONFIG -> "本地配置值"
                ValueSource.LOCAL_SAVED -> "上次使用值"
                ValueSource.REMOTE -> "服务器返回值"
                ValueSource.STATIC_FOR_USE -> "应用内默认使用值"
                ValueSource.CONDITION -> "服务器条件匹配"
                ValueSource.FORCE_APP -> "应用内限定值"
                ValueSource.FORCE_REMOTE -> "服务器限定值"
                ValueSource.FORCE_ADB -> "ADB限定值"
                ValueSource.FORCE_DEBUG -> "调试限定值"
            }
            android.support.v4.media.a_2.a(ConfigDebugger.values[key])
            AlertDialog.Builder(v.context)
                .setMessage("key：\t$key\n值：\t${value.value}\n值来源：\t$source\n(值已复制到粘贴板)")
                .show()
            val clipboard = v.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // The copied text comes from the whole ConfigValue's toString, while the dialog shows
            // value.value.
            val clip = ClipData.newPlainText(null, value.toString())
            clipboard.setPrimaryClip(clip)
        }
    }

    private class LongClickEditAction(val item: ConfigItem) : (View) -> Unit {

        override fun invoke(v: View) {
            val context = v.context
            // A null switch, meaning the panel was never built, counts as off.
            if (ConfigDebugger.debugSwitch?.value != true) {
                AlertDialog.Builder(context)
                    .setMessage("需先开启\"修改在线参数\"方可修改")
                    .show()
                return
            }
            val edit = LayoutInflater.from(context).inflate(LayoutIds.debugEditText, null) as EditText
            edit.setText(item.value.value)
            // Trimmed input equal to this original is not written, so confirming unchanged text,
            // or " 5 " against "5", creates no override.
            val lastValue = item.value.value
            AlertDialog.Builder(context)
                .setTitle("修改在线参数值-重启后生效")
                .setView(edit)
                .setNegativeButton("取消", null)
                .setPositiveButton("修改") { _, _ ->
                    val value = edit.text!!.toString().trim()
                    if (value != lastValue) {
                        // The item's own value stays as it was; as the dialog title says, the
                        // change takes effect after a restart.
                        DebuggerDataManager.POOL.g("config_${item.key}", value)
                    }
                }.show()
        }
    }
}
