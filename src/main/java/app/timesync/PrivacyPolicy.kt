package app.timesync

import com.ixtafen.debugger.DebuggerDataManager
import com.ixtafen.debugger.item.BoolValueInfo
import com.ixtafen.debugger.item.Group
import com.ixtafen.debugger.item.ValueInfo
import com.ixtafen.debugger.util.LogHelper
import java.lang.reflect.Method
import java.util.Calendar
import debugitem.DebugActionItem
import debuglog.DebugLogManager

object PrivacyPolicy {

    private var ageInfo: ValueInfo<Int>? = null
    private var localTimeInfo: BoolValueInfo? = null
    private var skipAuthInfo: BoolValueInfo? = null

    private val localTimeEnabled: Boolean
    private val skipAuthEnabled: Boolean
    private val defaultBirthTime: Long?

    fun getAgeInfo() = ageInfo
    /**
     * Once the debug item exists, its live value wins. Otherwise the system property read at init
     * is used.
     */
    fun isLocalTimeEnabled(): Boolean = localTimeInfo?.value ?: localTimeEnabled
    fun isSkipAuthEnabled(): Boolean = skipAuthInfo?.value ?: skipAuthEnabled
    /**
     * An age of 18 gives the current time minus 18 years. Returns null when neither the debug age
     * nor the property is set.
     */
    fun getBirthTimeMillis(): Long? {
        // The debug age defaults to -1, so a non-positive value means no override.
        return if ((ageInfo?.value ?: 0) > 0) {
            Calendar.getInstance().run {
                add(Calendar.YEAR, -(ageInfo?.value ?: 0))
                time.time
            }
        } else {
            defaultBirthTime
        }
    }

    init {
        // The debugger library may be missing at runtime
        val debuggerAvailable = try {
            // Referencing the class forces it to load. Throwable is caught because a missing class
            // raises an Error, not an Exception.
            DebuggerDataManager::class.java
            true
        } catch (ignore: Throwable) {
            false
        }

        // Properties are read once, when this object is first initialized.
        localTimeEnabled = getBoolProperty("debug.ewpolicy.localTime")
        skipAuthEnabled = getBoolProperty("debug.ewpolicy.skipAuth")
        val age = getIntProperty("debug.ewpolicy.age")
        // The birth time is fixed at init. An age of 0 yields the init time itself.
        this.defaultBirthTime = if (age != null) {
            Calendar.getInstance().run {
                add(Calendar.YEAR, -age)
                time.time
            }
        } else {
            null
        }

        // Availability is checked first, so enable is never touched when the class is missing.
        if (debuggerAvailable && DebuggerDataManager.enable) {
            DebugLogManager.addLogHelper(LogHelper("policyLog", "实名/隐私"))
            val group = Group("隐私/实名组件")
            DebuggerDataManager.set("app_policy", group)
            val localTimeItem = BoolValueInfo("允许修改本地时间", localTimeEnabled, "policy_localTime", LocalTimeClickHandler).apply {
                // Storing the item makes the getters above follow the debug value.
                localTimeInfo = this
            }
            val skipAuthItem = BoolValueInfo("允许跳过实名认证", skipAuthEnabled, "policy_skipAuth", SkipAuthClickHandler).apply {
                skipAuthInfo = this
            }

            val ageItem = AgeValueInfo(IntParser, AgeClickHandler).apply {
                ageInfo = this
            }
            // Items appear in this order: the three status rows, the log switch if present, then
            // the toggles.
            DebugActionItem(PrivacyClauseBinder).also { group.add(it) }
            DebugActionItem(AuthStatusBinder, onActionClick = AuthPageOpener).also { group.add(it) }
            DebugActionItem(GameTimeBinder).also { group.add(it) }
            DebugLogManager.getLogHelper()?.debugSwitch?.also { group.add(it) }
            group.add(localTimeItem)
            group.add(skipAuthItem)
            group.add(ageItem)
        }
    }

    fun getBoolProperty(keyWord: String): Boolean {
        try {
            val clazz = Class.forName("android.os.SystemProperties")
            val get: Method = clazz.getMethod("get", String::class.java)
            val value = get.invoke(null, keyWord).toString()
            // Only "true" (any case) or "1" is true. An unset property reads as false.
            return "true".equals(value,ignoreCase = true) || "1" == value
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    fun getIntProperty(keyWord: String): Int? {
        try {
            val clazz = Class.forName("android.os.SystemProperties")
            val get: Method = clazz.getMethod("get", String::class.java)
            val value = get.invoke(null, keyWord).toString()
            if (value.isNotEmpty()) {
                // Non-numeric text throws, is caught, and yields null. An empty value also yields
                // null.
                return Integer.parseInt(value)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

}
