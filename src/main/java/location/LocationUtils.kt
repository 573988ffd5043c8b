/*
 * Picks a country code from three sources in order of preference, taking the first that is neither
 * null nor empty.
 */
package location

import android.content.Context
import android.telephony.TelephonyManager
import java.util.Locale

object LocationUtils {
    /**
     * The country the device is most likely in: the SIM's, else the mobile network's, else the locale's. Upper or
     * lower case as the source gives it; "" when none is known.
     */
    @JvmStatic
    fun getPredictionLocationCountryCode(context: Context): String {
        // With SIM "" and network "de" the result is "de"; with no service both phone values are
        // null and the locale's country is used.
        val phone = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        return listOf(phone?.simCountryIso, phone?.networkCountryIso, Locale.getDefault().country)
            .firstOrNull { !it.isNullOrEmpty() } ?: ""
    }
}
