/*
 * Produces a day number: the device's local day when the debug flag is set, otherwise the local
 * day of the pooled server time, otherwise a day counted from the last boot. Reboots are found
 * through the global boot count or a stored shutdown flag, and each one saves the boot day and the
 * boot's time of day in LocalStore. bootDay and lastCheckedDay cache the result until the local
 * day changes.
 */
package app.boot

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.text.format.DateUtils
import app.prefs.LocalStore
import com.ixtafen.pool.AppStatePool
import java.util.TimeZone

object BootTracker {
    /**
     * On API 24+ compares BOOT_COUNT with the stored "bootCount" and stores any new count; older
     * devices, or a missing setting, fall back to the "shutdown" flag. A detected reboot clears
     * that flag and saves the boot date.
     */
    private fun hasRebooted(context: Context): Boolean {

        var rebooted = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                val rebootCount: Int = Settings.Global.getInt(
                    context.contentResolver,
                    Settings.Global.BOOT_COUNT
                )
                if (LocalStore.getInt("bootCount") != rebootCount) {
                    LocalStore.putValue("bootCount", rebootCount)
                    rebooted = true
                }
            } catch (e: Settings.SettingNotFoundException) {
                rebooted = LocalStore.getBoolean("shutdown")
            }
        } else {
            rebooted = LocalStore.getBoolean("shutdown")
        }
        if (rebooted) {
            LocalStore.putValue("shutdown", false)
            saveBootDate()
        }
        return rebooted
    }

    //返回实际调用时的timeMillis的时间戳的天数
    fun localDay(timeMillis: Long): Int {
        // rawOffset ignores daylight saving; with UTC+8, 16:00 UTC on epoch day 0 becomes day 1.
        return ((timeMillis + TimeZone.getDefault().rawOffset) / DateUtils.DAY_IN_MILLIS).toInt()
    }

    //返回实际调用时的timeMillis的时间戳的天数，UTC是以1970.1.1为0点的
    fun epochDay(timeMillis: Long): Int {
        return (timeMillis / DateUtils.DAY_IN_MILLIS).toInt()
    }

    private var bootDay = 0
    private fun refreshBootDate(context: Context) {
        val savedLocalDay = LocalStore.getInt("bootDate")
        val bootMillis = System.currentTimeMillis() - SystemClock.elapsedRealtime()
        val currentBootLocalDay = localDay(bootMillis)
        val currentLocalDay = localDay(System.currentTimeMillis())
        if (currentBootLocalDay != savedLocalDay) {
            val savedEpochDay: Int =
                if (hasRebooted(context)) LocalStore.getInt("bootDate") else savedLocalDay
            val savedOffsetMillis = LocalStore.getLong("bootOffset")
            // The offset is the boot's local time of day, so booting at 22:00 and running 3 hours
            // yields 25 hours, adding one day.
            bootDay = savedEpochDay + epochDay(
                SystemClock.elapsedRealtime()
                        + savedOffsetMillis
            )
        } else {
            bootDay = currentLocalDay
        }
        lastCheckedDay = currentLocalDay
    }

    private fun saveBootDate() {
        val bootMillis = System.currentTimeMillis() - SystemClock.elapsedRealtime()
        val currentBootLocalDay = localDay(bootMillis)
        LocalStore.putValue("bootDate", currentBootLocalDay)
        LocalStore.putValue(
            "bootOffset",
            bootMillis - (currentBootLocalDay
                    * DateUtils.DAY_IN_MILLIS
                    - TimeZone.getDefault().rawOffset)

        )
    }

    private var lastCheckedDay = 0

    fun getLocalDay(context: Context): Int {
        //强制使用手机的时区
        if (LocalStore.getFlag("policy_localTime", false, "debugger_info")) {
            return localDay(System.currentTimeMillis())
        }
        val worldTimeMillis: Long = AppStatePool.getLong("serverTime", 0)
        if (worldTimeMillis != 0L) {
            return localDay(worldTimeMillis)
        }
        val currentDay = localDay(System.currentTimeMillis())
        // Zero marks an uncomputed value, forcing a refresh on first use.
        if (currentDay != lastCheckedDay || lastCheckedDay == 0 || bootDay == 0) {
            refreshBootDate(context)
        }

        //以开机时间为游戏的0点时间，返回游戏时间的当天
        return bootDay
    }
}
