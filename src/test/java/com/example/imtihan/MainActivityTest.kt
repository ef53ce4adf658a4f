/*
 * Robolectric tests that drive the launched MainActivity the way a user or the page would, and
 * check its lockdown rules. JUnit makes a fresh instance per test, so the fields below launch a
 * new activity each time, already resumed and in lock task mode. They also capture its WebView,
 * the client it installed and its preference file. Navigation is probed by calling that client
 * directly through buka, and the penalty by pausing and resuming the controller or by writing
 * WAKTU_PELANGGARAN, which the activity reads back.
 */
package com.example.imtihan

import android.app.ActivityManager
import android.content.Context
import android.net.Uri
import android.view.View
import android.view.WindowManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val urlLogin = "https://script.google.com/a/macros/kampus.example/s/SCRIPT_ID_PLACEHOLDER/exec"
    private val controller = mulaiAplikasi()
    private val activity = controller.get()
    private val webView = activity.findViewById<WebView>(R.id.webView)!!
    private val shadowWebView = shadowOf(webView)
    private val client = shadowWebView.webViewClient
    private val pref = activity.getSharedPreferences("UjianData", Context.MODE_PRIVATE)

    /**
     * Offers the client a user-tapped main-frame GET. True means the client handled or blocked it,
     * so the WebView will not load it; false means the WebView loads it itself.
     */
    private fun buka(url: String): Boolean = client.shouldOverrideUrlLoading(webView, object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    })

    /**
     * Anything other than NONE counts, so both pinned and locked states pass.
     */
    private fun lockTaskAktif() =
        activity.getSystemService(ActivityManager::class.java)!!.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE

    /**
     * After a proper exit, the pause that follows must not store a violation time, unlike the
     * pause in leavingRecordsViolationOnce.
     */
    private fun assertUjianSelesai() {
        assertTrue(activity.isFinishing)
        assertFalse(lockTaskAktif())
        controller.pause()
        assertFalse(pref.contains("WAKTU_PELANGGARAN"))
    }

    // A violation this long ago leaves 80 s; the spare half second covers the test's own run time.
    private fun catatPelanggaran(lalu: Long = 99_500L) =
        pref.edit().putLong("WAKTU_PELANGGARAN", System.currentTimeMillis() - lalu).commit()

    /**
     * Empty when no penalty page was loaded, so contains checks fail instead of throwing.
     */
    private fun halamanHukuman() = shadowWebView.lastLoadDataWithBaseURL?.data ?: ""

    @Test
    fun startShowsLoginPageLocked() {
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        assertTrue(webView.settings.javaScriptEnabled)
        assertEquals("UjianAmanPKPBA", webView.settings.userAgentString)
        assertEquals(urlLogin, shadowWebView.lastLoadedUrl)
        assertTrue(lockTaskAktif())
    }

    @Test
    fun refreshReloads() {
        activity.findViewById<Button>(R.id.btnRefresh)!!.performClick()
        assertEquals(1, shadowWebView.reloadInvocations)
        assertEquals("Memuat ulang halaman...", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun keluarEndsExamWithoutViolation() {
        activity.findViewById<Button>(R.id.btnKeluar)!!.performClick()
        assertUjianSelesai()
    }

    @Test
    fun backMovesThroughHistoryOnly() {
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(activity.isFinishing)
        assertEquals("Gunakan tombol Submit/Selesai di web", ShadowToast.getTextOfLatestToast())

        // With two entries the shadow can go back, so back calls goBack instead of showing the
        // toast.
        shadowWebView.pushEntryToHistory(urlLogin)
        shadowWebView.pushEntryToHistory("https://ujian.kampus.example/x")
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowWebView.goBackInvocations)

        // Back does not leave the penalty page for the exam pages behind it.
        controller.pause().resume()
        // The pause stored a violation and resume showed the penalty page, so back must leave
        // goBack at one despite this history.
        shadowWebView.pushEntryToHistory("https://ujian.kampus.example/y")
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowWebView.goBackInvocations)
    }

    @Test
    fun navigationFilterLetsOnlyExamHostsThrough() {
        // Allowed: the exam host and its subdomains, the login URL and
        // script.googleusercontent.com subdomains.
        for (url in listOf("https://ujian.kampus.example/x", "http://a.ujian.kampus.example/", urlLogin,
                "https://x-script.googleusercontent.com/y")) {
            assertFalse(url, buka(url))
        }
        // Blocked: a host that ends with the exam host's text without a dot boundary, and the
        // intent and file schemes.
        for (url in listOf("https://example.com/", "https://evilujian.kampus.example/",
                "intent://scan#Intent;end", "file:///sdcard/a.html")) {
            // Clearing old toasts makes each assertion see only the toast for this URL.
            ShadowToast.reset()
            assertTrue(url, buka(url))
            assertEquals(url, "Akses di luar ujian diblokir!", ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun logoutIsRefusedDuringQuizAndEndsExamElsewhere() {
        // The shadow only records this URL, and that URL becomes the current page the logout rule
        // checks.
        webView.loadUrl("https://ujian.kampus.example/mod/quiz/attempt.php?attempt=1")
        assertTrue(buka("https://ujian.kampus.example/login/logout.php"))
        assertFalse(activity.isFinishing)
        assertEquals("Selesaikan kuis (Submit) terlebih dahulu sebelum keluar!", ShadowToast.getTextOfLatestToast())

        webView.loadUrl("https://ujian.kampus.example/my/")
        // Outside a quiz attempt the same link is still intercepted but ends the exam.
        assertTrue(buka("https://ujian.kampus.example/login/logout.php"))
        assertUjianSelesai()
    }

    @Test
    fun leavingRecordsViolationOnce() {
        val sebelum = System.currentTimeMillis()
        controller.pause()
        val waktu = pref.getLong("WAKTU_PELANGGARAN", 0L)
        assertTrue(waktu in sebelum..System.currentTimeMillis())
        assertEquals("Pelanggaran terdeteksi! Akun Anda dibekukan.", ShadowToast.getTextOfLatestToast())

        // The 5 ms gap means a rewritten time would differ, so equality shows the second pause
        // kept the first record.
        Thread.sleep(5)
        controller.resume().pause()
        assertEquals(waktu, pref.getLong("WAKTU_PELANGGARAN", 0L))
    }

    @Test
    fun comingBackShowsPenaltyUntilThreeMinutesPass() {
        controller.pause()
        // Overwrites the time the pause just stored: 180,000 − 99,500 leaves 80,500 ms, shown as
        // 80 whole seconds.
        catatPelanggaran()
        controller.resume()
        assertTrue(halamanHukuman().contains("var timeLeft = 80;"))

        controller.pause()
        // Exactly three minutes uses up the whole penalty, so resume clears the record and loads
        // the exam host's root.
        catatPelanggaran(180_000L)
        controller.resume()
        assertFalse(pref.contains("WAKTU_PELANGGARAN"))
        assertEquals("https://ujian.kampus.example/", shadowWebView.lastLoadedUrl)
        assertEquals("Masa penalti habis. Silakan login kembali.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun penaltyEndSignalIsCheckedAgainstStoredTime() {
        webView.loadUrl("https://ujian.kampus.example/x")
        // With no stored time both signals are swallowed and nothing loads.
        assertTrue(buka("hukuman://selesai"))
        assertTrue(buka("hukuman://lain"))
        assertEquals("https://ujian.kampus.example/x", shadowWebView.lastLoadedUrl)
        assertEquals(null, shadowWebView.lastLoadDataWithBaseURL)

        catatPelanggaran()
        // Only selesai is acted on, and with 80 s left it reloads the penalty page.
        assertTrue(buka("hukuman://lain"))
        assertEquals(null, shadowWebView.lastLoadDataWithBaseURL)
        assertTrue(buka("hukuman://selesai"))
        assertTrue(halamanHukuman().contains("var timeLeft = 80;"))

        catatPelanggaran(180_000L)
        // Once the penalty has run out, the signal clears the record and the back stack and loads
        // the login URL, with a different toast than the resume path.
        assertTrue(buka("hukuman://selesai"))
        assertFalse(pref.contains("WAKTU_PELANGGARAN"))
        assertTrue(shadowWebView.wasClearHistoryCalled())
        assertEquals(urlLogin, shadowWebView.lastLoadedUrl)
        assertEquals("Waktu penalti habis. Silakan login kembali.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pageFinishedRunsPageScriptsAndHidesKeluarInQuiz() {
        val btnKeluar = activity.findViewById<Button>(R.id.btnKeluar)!!
        // Called directly, as the WebView would after a load.
        client.onPageFinished(webView, "https://n-abc-script.googleusercontent.com/userCodeAppPanel")
        assertTrue(shadowWebView.lastEvaluatedJavascript.contains("Google Apps Script"))

        // On a quiz page the exit button is hidden and a script fills the page's password field.
        client.onPageFinished(webView, "https://ujian.kampus.example/mod/quiz/view.php?id=3")
        assertEquals(View.GONE, btnKeluar.visibility)
        assertTrue(shadowWebView.lastEvaluatedJavascript.contains("pwdField.value = 'QUIZ_PASSWORD_PLACEHOLDER'"))

        client.onPageFinished(webView, "https://ujian.kampus.example/my/")
        assertEquals(View.VISIBLE, btnKeluar.visibility)
    }
}
