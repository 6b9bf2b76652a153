/*
 * Shows the activity_main screen and makes one AppUpdater in onCreate, which Android always runs
 * before onResume, so every return to the foreground can hand it the pending install and a fresh
 * check.
 */
package com.lornero.booth

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    private lateinit var updater: AppUpdater

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        updater = AppUpdater(this)
    }

    override fun onResume() {
        super.onResume()
        // Installs an update that waited for the install permission, then checks for a new one;
        // AppUpdater itself keeps the checks six hours apart.
        updater.onResume()
        updater.checkSoon()
    }
}
