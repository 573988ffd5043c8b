/*
 * Checks connectivity, reads a server's time from the HTTP Date header and downloads text over
 * HTTP. syncServerTime is the only member that touches shared state. On success it enables
 * NetworkErrorDialog and passes the server time to ServerClock.updateOffset. After its last failed
 * attempt it disables the dialog. downloadText stands apart and returns the response body as one
 * string, or null.
 */
package app.timesync

import android.content.Context
import android.net.ConnectivityManager
import android.os.SystemClock
import app.dialog.NetworkErrorDialog
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

object NetworkTimeSync {

        @Suppress("DEPRECATION")
    fun isNetworkAvailable(context: Context): Boolean {
        // Returns false when the system service is missing or is not a ConnectivityManager, and
        // also when there is no active network.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        return cm.activeNetworkInfo?.isAvailable == true
    }

    /**
     * Makes max(1, maxRetries) attempts, because the do-while runs once before its check. For
     * example, maxRetries 3 tries three times and sleeps 10 s, then 20 s, between tries, blocking
     * the calling thread.
     */
    fun syncServerTime(url: String, maxRetries: Int = 1, context: Context? = null): Boolean {
        var retriesLeft = maxRetries
        var retryDelay = 10_000L

        do {
            var httpConnection: HttpURLConnection? = null
            try {
                httpConnection = URL(url).openConnection() as HttpURLConnection
                with(httpConnection) {
                    // Each attempt waits at most 5 seconds for the connection and 5 for the response.
                    connectTimeout = 5000
                    readTimeout = 5000
                    doInput = true
                    doOutput = false
                    requestMethod = "GET"
                    // Reading responseCode sends the request. Any status other than 200 counts as
                    // a failure and falls through to the retry step.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        NetworkErrorDialog.setEnabled(true)
                        // If the Date header is missing, the fallback is ServerClock's own current
                        // time, so the offset is recomputed from the clock's own value.
                        val serverTime = getHeaderFieldDate("date", ServerClock.currentTime)
                        // Without a context the offsets stay unchanged, but the call still returns
                        // true.
                        context?.let { ServerClock.updateOffset(context, serverTime) }
                        return true
                    }
                }
            } catch (ignored: Exception) {
                ignored.printStackTrace()
            } finally {
                // Also runs on the success return, so each attempt's connection is released.
                httpConnection?.disconnect()
            }

            // We failed to sync the date. If we have retries left, sleep and retry.
            if (--retriesLeft >= 1) {
                SystemClock.sleep(retryDelay)
                // Exponentially back off the time of the retry.
                retryDelay = retryDelay shl 1
            }
        } while (retriesLeft >= 1)
        NetworkErrorDialog.setEnabled(false)
        return false
    }

    /**
     * Returns the whole body decoded as UTF-8, or null if connecting or reading throws, including
     * when an error status makes inputStream throw.
     */
    fun downloadText(url: String): String? {
        var httpConnection: HttpURLConnection? = null
        var stream: InputStream? = null
        var reader: InputStreamReader? = null
        var bufferedReader: BufferedReader? = null
        var text: String? = null

        try {
            httpConnection = URL(url).openConnection() as HttpURLConnection
            with(httpConnection) {
                connectTimeout = 5000
                readTimeout = 5000
                doInput = true
                doOutput = false
                requestMethod = "GET"
                stream = inputStream
                reader = InputStreamReader(stream, "UTF-8")
                bufferedReader = BufferedReader(reader)
                val body = StringBuilder()
                val buffer = CharArray(1024)
                var bytesRead: Int
                while (bufferedReader.read(buffer).also { bytesRead = it } != -1) {
                    body.appendRange(buffer, 0, bytesRead)
                }
                text = body.toString()
            }
        } catch (ignored: Exception) {
            ignored.printStackTrace()
        } finally {
            try {
                stream?.close()
                reader?.close()
                bufferedReader?.close()
            } catch (ignore: IOException) {
            }

            httpConnection?.disconnect()
        }
        return text
    }

}
