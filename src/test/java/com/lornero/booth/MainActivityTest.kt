/*
 * Runs MainActivity under Robolectric against BoothSite, which serves the test's temporary folder,
 * to check how updates are offered, downloaded and installed. Each test writes the offer JSON and
 * any APK before launching, because the check starts during setup. settle() waits for a named
 * background thread and then drains the main looper, so the dialog it posted exists before
 * message() reads it or clickPositive() presses it.
 */
package com.lornero.booth

import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import stubs.BoothSite

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val folder = TemporaryFolder()
    private lateinit var site: BoothSite

    /**
     * Each test gets a new server on a fresh folder, and stop() frees port 443 so the next test
     * can bind it again.
     */
    @Before fun serve() { site = BoothSite(folder.root) }

    @After fun stop() = site.close()

    private fun put(path: String, bytes: ByteArray) =
        File(folder.root, path).apply { parentFile.mkdirs() }.writeBytes(bytes)

    private fun offer(json: String) = put("downloads/tv-app.json", json.toByteArray())

    // Offers versionCode 2 with a relative link, which AppUpdater joins to the site.
    private fun offerApk(apk: ByteArray) {
        put("downloads/new.apk", apk)
        offer("""{"versionCode": 2, "versionName": "2.0", "apk": "/downloads/new.apk"}""")
    }

    // Waits for the named background thread, then runs what it posted to the UI.
    private fun settle(thread: String) {
        // getAllStackTraces lists only live threads, so a thread that has already ended is
        // skipped.
        Thread.getAllStackTraces().keys.filter { it.name == thread }.forEach { it.join() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun launch(): ActivityController<MainActivity> {
        // Started as the TV launcher starts it, from the manifest's LEANBACK_LAUNCHER entry.
        val intent = RuntimeEnvironment.getApplication().packageManager
            .getLeanbackLaunchIntentForPackage("com.lornero.booth")!!
        // setup() runs create, start and resume, so onResume has already started the check that
        // settle then waits for.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
            .also { settle("update-check") }
    }

    /**
     * A dialog that has been dismissed counts as none, so null means no offer is on screen.
     */
    private fun message(): String? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        ?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    private fun clickPositive() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun theLauncherOpensTheMainScreen() {
        val activity = launch().get()
        assertEquals(activity.findViewById(R.id.root), activity.findViewById<WebView>(R.id.webView)!!.parent)
    }

    @Test fun offersOnlyANewerVersionOverHttps() {
        offer("""{"versionCode": 1, "versionName": "1.0"}""")
        launch()
        assertNull(message())
        // This version is newer, but the link is plain http, so there is still no dialog.
        offer("""{"versionCode": 2, "apk": "http://booth-maker.example/downloads/new.apk"}""")
        launch()
        assertNull(message())
        // Nothing is fetched before the user accepts, so an empty APK is enough to get the offer.
        offerApk(ByteArray(0))
        launch()
        assertTrue(message()!!.startsWith("A new version (2.0) is ready."))
    }

    @Test fun downloadsAndInstallsOnceAllowed() {
        // Reads a built APK from target under the working directory, so that file must exist
        // before this test runs.
        offerApk(File("target/booth-v2.apk").readBytes())
        val booth = launch()
        clickPositive()
        settle("update-download")
        // The download worked, but the install permission has not been granted yet, so the app
        // asks for it.
        assertTrue(message()!!.startsWith("Android needs your OK"))
        clickPositive()
        val activity = booth.get()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.lornero.booth", settings.dataString)

        // After the permission is granted, pausing and resuming reaches updater.onResume, which
        // installs the APK that was waiting.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        booth.pause().resume()
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.action)
        // The APK is handed over as a content URI with read permission granted, not as a file
        // path.
        assertTrue(install.dataString!!.startsWith("content://com.lornero.booth.updates/"))
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test fun aFailedDownloadSaysSoAndChecksAgainAtOnce() {
        offerApk("not an APK".toByteArray())
        val booth = launch()
        clickPositive()
        settle("update-download")
        assertTrue(message()!!.startsWith("The download didn't finish."))
        // After the failure, resuming starts a new check at once, despite the six-hour gap, and
        // brings back the same offer.
        booth.pause().resume()
        settle("update-check")
        assertTrue(message()!!.startsWith("A new version (2.0)"))
    }
}
