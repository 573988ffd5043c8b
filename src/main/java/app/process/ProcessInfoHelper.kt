/*
 * Produces F_2.e_2.d_2.a_2.c_2 records describing the app's running processes. buildProcessInfo is
 * the only builder path, and every other function funnels through it. getSameUidProcesses asks
 * ActivityManager for processes sharing the app's uid. getCurrentProcessInfo picks the caller's
 * pid from that list, or else builds a record from the SDK-dependent process name.
 */
package app.process

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import g3.F_2

object ProcessInfoHelper {
    /**
     * isDefaultProcess is left at its false default here.
     */
    fun buildInfo(processName: String, pid: Int, importance: Int): F_2.e_2.d_2.a_2.c_2 =
        buildProcessInfo(processName = processName, pid = pid, importance = importance)

    fun buildProcessInfo(
        processName: String,
        pid: Int = 0,
        importance: Int = 0,
        isDefaultProcess: Boolean = false,
    ): F_2.e_2.d_2.a_2.c_2 = F_2.e_2.d_2.a_2.c_2.a()
        .e(processName)
        .d(pid)
        .c(importance)
        .b(isDefaultProcess)
        .a()

    fun getSameUidProcesses(context: Context): List<F_2.e_2.d_2.a_2.c_2> {
        val currentUid = context.applicationInfo.uid
        val currentProcessName = context.applicationInfo.processName
        // The safe cast turns a missing or unexpected service into null, which leads to an empty
        // list instead of an exception.
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        // orEmpty covers a null process list and filterNotNull drops null entries before the uid
        // filter.
        val samePackageProcesses = am?.runningAppProcesses.orEmpty().filterNotNull().filter { it.uid == currentUid }

        return samePackageProcesses.map { process ->
            buildProcessInfo(
                processName = process.processName,
                pid = process.pid,
                importance = process.importance,
                isDefaultProcess = process.processName == currentProcessName,
            )
        }
    }

    fun getCurrentProcessInfo(context: Context): F_2.e_2.d_2.a_2.c_2 {
        val pid = android.os.Process.myPid()
        // The fallback covers an empty list or no c() match; it keeps importance 0 and
        // isDefaultProcess false.
        return getSameUidProcesses(context).firstOrNull { it.c() == pid }
            ?: buildProcessInfo(
                processName = currentProcessName(),
                pid = pid,
            )
    }

    private fun currentProcessName(): String = when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> android.os.Process.myProcessName()
        // Below API 28, and when getProcessName returns null, the name is an empty string.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> Application.getProcessName() ?: ""
        else -> ""
    }
}
