/*
 * Records analytics events and property values into a debugger panel, and pops a toast when a key
 * the user chose to watch fires. The init block builds the root group, which holds the log switch,
 * a "monitor all" BoolValueInfo seeded from a system property, and an entry whose dialog adds keys
 * to trackedEvents. trackEvent and trackProperty first check debuggerAvailable. They toast on the
 * main thread when the key is tracked, and append timestamped entries only while trackSwitch is
 * on, creating their subgroups under rootGroup on first use. Both are synchronized on the object,
 * so recording calls run one at a time.
 */
package app.debug

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.ixtafen.debugger.DebuggerDataManager
import com.ixtafen.debugger.item.BoolValueInfo
import com.ixtafen.debugger.item.Group
import com.ixtafen.debugger.item.SimpleInfo
import com.ixtafen.debugger.util.LogHelper
import app.logging.DebugLogger
import app.resources.ResourceIds
import java.lang.reflect.Method
import java.text.SimpleDateFormat
import java.util.Date

object DebugTracker {
    private var trackingEnabled = false
    private var eventGroup: Group? = null
    private var propertyGroup: Group? = null
    /**
     * Holds one subgroup per distinct event name, so repeated firings of the same event land in
     * the same group.
     */
    private var eventGroups = HashMap<String, Group>()
    private var valueGroups = HashMap<String, Any>()
    /**
     * Holds the keys entered through the dialog, matched exactly against event names and property
     * keys; it is empty until the user adds one, and a duplicate entry is stored once.
     */
    private var trackedEvents = HashSet<String>()
    /**
     * SimpleDateFormat is not thread-safe; it is used only inside the two synchronized methods.
     */
    private val timeFormat = SimpleDateFormat("HH:mm:ss")

    // True when the debugger library is present at runtime
    private val debuggerAvailable: Boolean = try {
        // Touching the class literal loads DebuggerDataManager; when the library is missing, the
        // resulting error is caught as a Throwable and the flag becomes false.
        DebuggerDataManager::class.java
        true
    } catch (e: Throwable) {
        false
    }
    /**
     * Stays null when init skips setup, so neither tracking method ever records entries in that
     * case.
     */
    private var trackSwitch: BoolValueInfo? = null
    private var rootGroup: Group? = null

    init {
        // debuggerAvailable is tested first, so DebuggerDataManager.enable is never read when the
        // class is absent.
        if (debuggerAvailable && DebuggerDataManager.enable) {
            DebugLogger.logHelper = LogHelper("EwAnalyticsLog-Event", "埋点")
            val group = Group("埋点监控")
            DebuggerDataManager.set("app_event", group)
            DebugLogger.logHelper?.debugSwitch?.let { group.add(it) }
            // The initial value is true only when the property is exactly "true"; a null from
            // getSystemProperty yields false.
            val info = BoolValueInfo(
                "监控所有埋点",
                "true" == getSystemProperty("debug.gproperty.debugger.track_event"),
                "event_switch",
                { view ->
                    AlertDialog.Builder(view.context)
                        .setMessage("可以通过运行\"adb shell setprop debug.gproperty.debugger.track_event true\"开启默认追踪\n(已复制)")
                        .show()
                    val clipboard = view.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(
                        ClipData.newPlainText(null, "adb shell setprop debug.gproperty.debugger.track_event true")
                    )
                },
            )
            group.add(info)
            trackSwitch = info
            group.add(SimpleInfo("跟踪埋点", null, false, { view ->
                AlertDialog.Builder(view.context).setMessage("点击输入参数，即可在触发时弹出提醒").show()
            }) { context ->
                val edit = LayoutInflater.from(context).inflate(ResourceIds.editTextLayout, null) as EditText
                AlertDialog.Builder(context).setTitle("输入需要追踪的参数").setView(edit)
                    .setNegativeButton("取消", null)
                    .setPositiveButton("追踪") { _, _ ->
                        val param = edit.text.toString().trim()
                        // Blank input is ignored. trackingEnabled turns on with the first accepted
                        // key and nothing here turns it off again.
                        if (!param.isBlank()) {
                            trackedEvents.add(param)
                            trackingEnabled = true
                        }
                    }
                    .show()
            })
            // Both tracking methods attach their subgroups through rootGroup?., so nothing is
            // attached while this is null.
            rootGroup = group
        }
    }

    // Reads a system property through the hidden android.os.SystemProperties API
    private fun getSystemProperty(key: String): String? = try {
        // Goes through reflection because SystemProperties is not public API; any failure prints
        // the trace and returns null.
        val method: Method? = Class.forName("android.os.SystemProperties").getMethod("get", String::class.java)
        method?.isAccessible = true
        method?.invoke(null, key)?.toString()
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }

    @Synchronized
    fun trackEvent(context: Context, event: String, params: Map<String, Any>?) {
        if (!debuggerAvailable) {
            return
        }
        // Both the global flag and membership of this exact event name are needed to raise the
        // toast.
        val triggered = trackingEnabled && trackedEvents.contains(event)

        if (triggered) {
            // Posting to the main looper lets the toast show even when trackEvent is called from a
            // background thread.
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(context, "触发事件:$event", Toast.LENGTH_LONG).show()
            }
        }
        val switch = trackSwitch
        // Recording is independent of triggered, so a tracked event still toasts when the switch
        // is off but leaves no entry.
        if (switch != null && switch.value) {
            var events = eventGroup
            if (events == null) {
                events = Group("事件监控")
                eventGroup = events
                rootGroup?.add(events)
            }
            var group = eventGroups[event]
            if (group == null) {
                // The title counts firings: the first call gives "name--1" and adds one entry; the
                // second sets "name--2" (size 1 + 1) before adding, so the number always matches
                // the entry count.
                group = Group("$event--1")
                events.add(group)
                eventGroups[event] = group
            } else {
                group.title = "$event--${group.size() + 1}"
            }
            val time = timeFormat.format(Date())
            val suffix = if (triggered) "(追踪)" else ""
            group.add(SimpleInfo("$time$suffix") {
                val message = buildString {
                    appendLine("时间--$time")
                    appendLine()
                    // Null params add no lines and no trailing note; an empty map adds no lines
                    // but still gets the note.
                    params?.forEach { (key, value) ->
                        appendLine("$key:$value")
                    }
                    if (params != null) {
                        append("(参数已复制)")
                    }
                }
                AlertDialog.Builder(it).setTitle("${event}$suffix").setMessage(message).show()
            })
        }
    }

    @Synchronized
    fun trackProperty(context: Context, key: String, value: String) {
        if (!debuggerAvailable) {
            return
        }
        val triggered = trackingEnabled && trackedEvents.contains(key)

        if (triggered) {
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(context, "触发属性:$key--$value", Toast.LENGTH_LONG).show()
            }
        }
        val switch = trackSwitch
        if (switch != null && switch.value) {
            var properties = propertyGroup
            if (properties == null) {
                properties = Group("属性监控")
                propertyGroup = properties
                rootGroup?.add(properties)
            }
            val time = timeFormat.format(Date())
            val suffix = if (triggered) "(追踪)" else ""
            // Unlike events, properties are not grouped by key, so each call appends a new entry
            // and repeated keys show up several times.
            properties.add(SimpleInfo("$key$suffix", value) {
                AlertDialog.Builder(it).setTitle(key).setMessage("时间--$time\n值--$value").show()
            })
        }
    }
}
