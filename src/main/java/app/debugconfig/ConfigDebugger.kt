/*
 * Builds a debug-panel group for remote configuration parameters and lets a developer inspect or
 * override them. Kotlin runs the object's init on first access. When debugging is enabled, init
 * registers a log helper and builds the "在线参数" group with a log toggle, an edit switch and a
 * lookup entry. It also adds a batch JSON entry to an existing "appInfo" group. putConfig then
 * adds or updates one ConfigItem per key inside that group. The edit switch is set by the JSON
 * action and read by isSwitchOn and ConfigItem's editor, and overrides go to
 * DebuggerDataManager.POOL under "config_"-prefixed keys.
 */
package app.debugconfig

import app.flags.DebugFlags
import app.config.ConfigResolver
import app.config.ConfigResolver.ValueSource
import app.log.DebugLogRegistry
import app.value.ConfigValue

import com.ixtafen.debugger.DebuggerDataManager
import com.ixtafen.debugger.DebuggerHelper
import com.ixtafen.debugger.item.BoolValueInfo
import com.ixtafen.debugger.item.Group
import com.ixtafen.debugger.item.SimpleInfo
import com.ixtafen.debugger.util.LogHelper
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

import android.content.Context
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import org.json.JSONException
import org.json.JSONObject

/**
 * 在线参数调试。
 */
object ConfigDebugger {

    val values = HashMap<String, Any?>()
    /**
     * Stays null when init skips building the panel, and isSwitchOn then returns false.
     */
    var debugSwitch: BoolValueInfo? = null
        private set

    /**
     * Null until init builds the group, and putConfig returns early while it is null, so with
     * debugging off no items are created.
     */
    private var configGroup: Group? = null

    init {
        // Both flags must be on; otherwise no group, switch or action is built and both fields
        // stay null.
        if (DebugFlags.isEnabled() && DebuggerDataManager.enable) {
            val helper = LogHelper("EwAnalyticsLog-Config", "在线参数")
            DebugLogRegistry.register(helper)
            Group("在线参数").also { group ->
                DebuggerDataManager.set("app_config", group)
                // The log toggle is added only when the registry returns a helper that has a
                // switch.
                DebugLogRegistry.getHelper()?.debugSwitch?.let {
                    group.add(it)
                }
                // Starts false, so ConfigItem's editor refuses edits until the developer or the
                // JSON action turns it on.
                BoolValueInfo("修改在线参数", false, "config_switch").also { info ->
                    group.add(info)
                    configGroup = group
                    debugSwitch = info
                }
                group.add(SimpleInfo("获取指定参数", action = FirebaseLookupAction))
            }.also {
                // The batch entry goes into the separate "appInfo" group and is skipped when that
                // group is absent.
                DebuggerDataManager.get("appInfo")?.run {
                    val action = JsonConfigAction
                    add(SimpleInfo("批量修改在线参数(ABTest)", action = action))
                }
            }
        }
    }

    /**
     * 用来设置参数
     * @param key 参数key
     * @param value [ConfigValue]
     */
    fun putConfig(key: String, value: ConfigValue) {
        if (!DebugFlags.isEnabled()) {
            return
        }
        val group = configGroup ?: return
        // When the group lookup yields a ConfigItem, its value is replaced and the method returns;
        // any other result falls through to appending a new item.
        group.find { it?.equals("config_$key") == true }?.let {
            if (it is ConfigItem) {
                it.value = value
                return
            }
        }
        group.add(ConfigItem(key, value))
    }

    /**
     * @return 是否开启在线参数修改
     */
    fun isSwitchOn(): Boolean = DebugFlags.isEnabled() && debugSwitch?.value ?: false

    /**
     * Stores each top-level entry of a typed JSON object as an override.
     */
    private object JsonConfigAction : (Context) -> Unit {
        override fun invoke(context: Context) {
            val edit = DebuggerHelper.getEditText(context)
            AlertDialog.Builder(context).setTitle("输入配置的json")
                .setView(edit)
                .setNegativeButton("取消", null)
                .setPositiveButton("配置") { _, _ ->
                    val value = edit.text!!.toString().trim()
                    // Blank input, or input that is not a JSON object, does nothing.
                    if (value.isNotBlank()) {
                        // Input that is not a JSON object ends the handler before anything is
                        // written.
                        val json = try { JSONObject(value) } catch (e: JSONException) { return@setPositiveButton }
                        val keys = json.keys()
                        while (keys.hasNext()) {
                            val key = keys.next()
                            // For {"a":1,"b":"x"} this stores "1" under "config_a" and "x" under
                            // "config_b"; a JSON null is present as JSONObject.NULL and is stored
                            // as "null".
                            json.opt(key)?.let {
                                DebuggerDataManager.POOL.g("config_$key", it.toString())
                                // Any stored key leaves editing switched on, while an empty object
                                // {} leaves the switch as it was.
                                debugSwitch?.value = true
                            }
                        }
                    }
                }.show()
        }
    }

    /**
     * Resolves one key two ways for comparison: the negative button reads Firebase Remote Config
     * directly, and the positive button goes through ConfigResolver.
     */
    private object FirebaseLookupAction : (Context) -> Unit {
        override fun invoke(context: Context) {
            val edit = DebuggerHelper.getEditText(context)
            AlertDialog.Builder(context).setTitle("输入需要获取的参数key")
                .setView(edit)
                .setNegativeButton("firebase直取") { _, _ ->
                    val value = edit.text!!.toString().trim()
                    if (value.isNotBlank()) {
                        val remoteConfig = FirebaseRemoteConfig.getInstance()
                        val firebaseValue = remoteConfig.getValue(value)
                        // Any source code other than these three is shown as "未知" (unknown).
                        val source = when (firebaseValue.source) {
                            FirebaseRemoteConfig.VALUE_SOURCE_STATIC -> "系统默认值"
                            FirebaseRemoteConfig.VALUE_SOURCE_DEFAULT -> "应用内默认值"
                            FirebaseRemoteConfig.VALUE_SOURCE_REMOTE -> "服务器返回值"
                            else -> "未知"
                        }
                        Toast.makeText(context, "$source --> ${firebaseValue.asString()}", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(context, "无效key", Toast.LENGTH_SHORT).show()
                    }
                }
                .setPositiveButton("获取") { _, _ ->
                    val value = edit.text!!.toString().trim()
                    if (value.isNotBlank()) {
                        // This path reports ConfigResolver's own result and source, including
                        // forced, saved and condition-matched values that the Firebase path cannot
                        // show.
                        val configValue = ConfigResolver.resolve(value)
                        // Because this when is an expression over the ValueSource enum, adding a
                        // constant without a label here or in ConfigItem.onClick fails to compile.
                        val sourceString = when(configValue.source) {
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
                        Toast.makeText(context, "$sourceString --> ${configValue.value}", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(context, "无效key", Toast.LENGTH_SHORT).show()
                    }
                }.show()
        }
    }
}
