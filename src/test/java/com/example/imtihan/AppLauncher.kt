/*
 * Starts the app on Robolectric's simulated device through the same launch helper the tests use.
 * It then prints the WebView's last requested URL and user agent, whether each bottom button
 * shows, and whether the window blocks screenshots, without asserting anything.
 */
package com.example.imtihan

import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.widget.Button
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The start: Robolectric stands in for the phone. It starts the app and prints what the screen
// holds. Its name is outside surefire's default includes, so the README's start command alone runs it.
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun start() {
        val activity = mulaiAplikasi().get()
        val webView = activity.findViewById<WebView>(R.id.webView)
        println("URL: " + shadowOf(webView).lastLoadedUrl)
        println("User agent: " + webView.settings.userAgentString)
        for (id in intArrayOf(R.id.btnRefresh, R.id.btnKeluar)) {
            val tombol = activity.findViewById<Button>(id)
            println("Button \"" + tombol.text + "\": " + if (tombol.visibility == View.VISIBLE) "visible" else "hidden")
        }
        val flags = activity.window.attributes.flags
        // Kotlin's infix and binds tighter than !=, so this tests only the FLAG_SECURE bit.
        println("FLAG_SECURE: " + (flags and WindowManager.LayoutParams.FLAG_SECURE != 0))
    }
}
