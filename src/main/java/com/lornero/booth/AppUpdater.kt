/*
 * Checks a remote JSON descriptor for a higher version code, asks the user, downloads the APK,
 * confirms it carries this app's package name and hands it to the system installer. Control moves
 * from checkSoon through fetchOffer on a worker thread, then ask on the UI thread, download on
 * another worker thread, and install back on the UI thread. The fields lastCheck and busy limit
 * how often checks run, and waitingForPermission holds a downloaded file until onResume finds
 * install permission granted. The host activity has to call onResume for that pending install to
 * continue.
 */
package com.lornero.booth

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Lets a deployed booth update itself.
 *
 * It checks a small JSON file (downloads/tv-app.json) for a version code
 * newer than the installed one, asks before downloading anything, then hands
 * the downloaded APK to Android's installer.
 */
class AppUpdater(private val activity: Activity) {

    companion object {
        private const val TAG = "AppUpdater"
        private const val SITE = "https://booth-maker.example"
        private const val VERSION_URL = "$SITE/downloads/tv-app.json"
        /**
         * Six hours: 6 × 60 × 60,000 = 21,600,000 ms.
         */
        private const val CHECK_EVERY_MS = 6 * 60 * 60_000L
    }

    private var lastCheck = 0L
    private var busy = false

    /** Starts a background update check, unless one is already running or the
     *  last one was less than CHECK_EVERY_MS ago. */
    fun checkSoon() {
        if (busy) return
        // On the first call lastCheck is 0, so the difference is the whole current time and the
        // check runs.
        if (System.currentTimeMillis() - lastCheck < CHECK_EVERY_MS) return
        // The time is stamped before fetching, so a failed or empty check still waits the full
        // interval; only a failed download resets it.
        lastCheck = System.currentTimeMillis()
        busy = true
        thread(name = "update-check") {
            // Network, HTTP, JSON and package lookup errors all become a null offer, so the user
            // sees nothing.
            val offer = try { fetchOffer() } catch (e: Exception) {
                Log.w(TAG, "update check failed", e); null
            }
            // busy is cleared and the dialog built on the UI thread; isFinishing stops a dialog
            // from being shown on an activity that is going away.
            activity.runOnUiThread {
                busy = false
                if (offer != null && !activity.isFinishing) ask(offer)
            }
        }
    }

    private data class Offer(val code: Int, val name: String, val apkUrl: String)

    private fun installedCode(): Int {
        val pi = activity.packageManager.getPackageInfo(activity.packageName, 0)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            /**
             * On P and later the long code is narrowed with toInt, which keeps only its low 32
             * bits.
             */
            pi.longVersionCode.toInt() else @Suppress("DEPRECATION") pi.versionCode
    }

    /** Returns an offer only when the site offers something STRICTLY newer. */
    private fun fetchOffer(): Offer? {
        // The changing t parameter, together with useCaches = false, keeps intermediate caches
        // from serving an old descriptor.
        val url = URL("$VERSION_URL?t=${System.currentTimeMillis()}")
        val conn = url.openConnection() as HttpURLConnection
        conn.connectTimeout = 10_000
        conn.readTimeout = 10_000
        conn.useCaches = false
        return try {
            // Returning from inside try still runs the finally block, so the connection is closed
            // on every path.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) return null
            val json = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
            // A missing or non-numeric versionCode reads as 0, which fails the comparison for any
            // installed code of 0 or more.
            val code = json.optInt("versionCode", 0)
            if (code <= installedCode()) return null          // already current
            var apk = json.optString("apk", "/downloads/Vendor-Photo-Booth-TV.apk")
            val name = json.optString("versionName", code.toString())
            if (!apk.startsWith("http")) apk = SITE + apk
            if (!apk.startsWith("https://")) {
                Log.w(TAG, "ignoring update offered over a non-https link")
                return null
            }
            Offer(code, name, apk)
        } finally {
            conn.disconnect()
        }
    }

    private fun ask(offer: Offer) {
        val dialog = AlertDialog.Builder(activity)
            .setTitle("Update the photo booth app?")
            .setMessage("A new version (${offer.name}) is ready. It takes about a " +
                "minute, then the booth opens again.")
            .setPositiveButton("Update") { _, _ -> download(offer) }
            .setNegativeButton("Later", null)
            .show()
        // Focus the Update button so a remote can press it directly.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.requestFocus()
    }

    private fun download(offer: Offer) {
        val progress = AlertDialog.Builder(activity)
            .setTitle("Updating")
            .setMessage("Downloading the new version…")
            .setCancelable(false)
            .show()

        thread(name = "update-download") {
            var file: File? = null
            try {
                val dir = File(activity.cacheDir, "updates").apply { mkdirs() }
                // Earlier downloads are deleted first, so the updates directory holds at most one
                // APK after a download completes.
                dir.listFiles()?.forEach { it.delete() }
                val out = File(dir, "Vendor-Photo-Booth-TV-${offer.code}.apk")
                val conn = URL(offer.apkUrl).openConnection() as HttpURLConnection
                conn.connectTimeout = 15_000
                conn.readTimeout = 30_000
                conn.useCaches = false
                try {
                    if (conn.responseCode != HttpURLConnection.HTTP_OK)
                        // A non-200 reply throws into the outer catch, leaving file null so the
                        // failure dialog is shown.
                        throw IllegalStateException("HTTP ${conn.responseCode}")
                    conn.inputStream.use { input ->
                        FileOutputStream(out).use { output -> input.copyTo(output) }
                    }
                } finally {
                    conn.disconnect()
                }
                // Only hand over an APK that updates this very app, so Android's
                // installer checks it against the installed app's signing key.
                val archive = activity.packageManager.getPackageArchiveInfo(out.path, 0)
                // getPackageArchiveInfo returns null for a file it cannot parse, and null never
                // equals the package name, so unreadable downloads are deleted here too.
                if (archive?.packageName != activity.packageName) {
                    out.delete()
                    throw IllegalStateException("downloaded file is not an update of this app")
                }
                file = out
            } catch (e: Exception) {
                Log.w(TAG, "update download failed", e)
            }
            // The var is copied into a val so the UI lambda captures a fixed value it can
            // null-check.
            val downloaded = file
            activity.runOnUiThread {
                progress.dismiss()
                if (downloaded == null) {
                    AlertDialog.Builder(activity)
                        .setTitle("Couldn't update")
                        .setMessage("The download didn't finish. The app will offer " +
                            "the update again next time it opens.")
                        .setPositiveButton("OK", null).show()
                    // Let the next checkSoon() run right away.
                    lastCheck = 0L
                } else {
                    install(downloaded)
                }
            }
        }
    }

    // Downloaded APK waiting for the user to allow installs from this app.
    private var waitingForPermission: File? = null

    /** Installs a waiting update once install permission has been granted. */
    fun onResume() {
        // With nothing pending, a resume does nothing.
        val pending = waitingForPermission ?: return
        // If permission is still missing, the file stays pending for a later resume.
        if (!canInstall()) return
        waitingForPermission = null
        install(pending)
    }

    /**
     * Before Android O there is no per-app install permission to check, so installs are always
     * allowed.
     */
    private fun canInstall(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
            activity.packageManager.canRequestPackageInstalls()

    private fun install(file: File) {
        if (!canInstall()) {
            // Remember the file so onResume() can install it after the grant;
            // pressing Later drops it.
            waitingForPermission = file
            val dialog = AlertDialog.Builder(activity)
                .setTitle("One-time setting")
                .setMessage("Android needs your OK for this app to install its " +
                    "updates. On the next screen, turn on \"Allow from this source\", " +
                    "then press Back.")
                .setPositiveButton("Open settings") { _, _ ->
                    try {
                        // After the user grants the setting and presses Back, the activity resumes
                        // and onResume retries the install.
                        activity.startActivity(Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:${activity.packageName}")))
                    } catch (e: Exception) {
                        Log.w(TAG, "no unknown-sources screen", e)
                        // Without a settings screen the grant can never arrive, so the pending
                        // file is dropped.
                        waitingForPermission = null
                    }
                }
                .setNegativeButton("Later") { _, _ -> waitingForPermission = null }
                .show()
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.requestFocus()
            return
        }
        try {
            val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // getUriForFile throws IllegalArgumentException when no provider with this
                // authority covers the file, and that lands in the catch below.
                FileProvider.getUriForFile(activity, "${activity.packageName}.updates", file)
            } else {
                file.setReadable(true, false)
                file.parentFile?.setExecutable(true, false)
                Uri.fromFile(file)
            }
            val intent = Intent(Intent.ACTION_INSTALL_PACKAGE).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // The read grant lets the installer open the content URI; NEW_TASK starts the
                // installer in its own task.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            activity.startActivity(intent)
        } catch (e: Exception) {
            Log.w(TAG, "couldn't open the installer", e)
            AlertDialog.Builder(activity)
                .setTitle("Couldn't update")
                .setMessage("Android's installer didn't open. Download the new version " +
                    "from booth-maker.example/tvapp instead.")
                .setPositiveButton("OK", null).show()
        }
    }
}
