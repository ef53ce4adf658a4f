package com.example.imtihan

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {
    private lateinit var webView: WebView
    private lateinit var btnKeluar: Button
    /**
     * Set just before each deliberate exit so that the onPause which follows returns early and
     * records no violation; onResume resets it to false.
     */
    private var isUjianSelesai = false

    // Waktu hukuman: 3 menit (180.000 milidetik)
    private val DURASI_HUKUMAN: Long = 3 * 60 * 1000L

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // FLAG_SECURE keeps the window out of screenshots and screen recordings.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )

        // setHideOverlayWindows exists only from API 31 (S), so older devices skip it and other
        // apps' overlays can still appear there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            window.setHideOverlayWindows(true)
        }

        setContentView(R.layout.activity_main)

        // Touches that arrive while another visible window covers the content view are discarded.
        findViewById<android.view.View>(android.R.id.content).filterTouchesWhenObscured = true

        webView = findViewById(R.id.webView)
        // setupWebView must run after webView is assigned, because it configures that instance and
        // starts the first page load.
        setupWebView()

        val btnRefresh: Button = findViewById(R.id.btnRefresh)
        btnRefresh.setOnClickListener {
            webView.reload()
            Toast.makeText(this, "Memuat ulang halaman...", Toast.LENGTH_SHORT).show()
        }

        btnKeluar = findViewById(R.id.btnKeluar)
        btnKeluar.setOnClickListener {
            // The flag is set before stopLockTask and finishAffinity so that the pause caused by
            // closing is not stored as a violation.
            isUjianSelesai = true
            stopLockTask()
            finishAffinity()
        }

        // Back moves only through WebView history and never leaves the activity. While a penalty
        // is stored it does not move at all, so the penalty page cannot be left for the exam.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Any stored timestamp above zero counts as an active penalty, the same test that
                // onResume uses.
                val dihukum = getSharedPreferences("UjianData", Context.MODE_PRIVATE).getLong("WAKTU_PELANGGARAN", 0L) > 0L
                if (!dihukum && webView.canGoBack()) {
                    webView.goBack()
                } else {
                    Toast.makeText(this@MainActivity, "Gunakan tombol Submit/Selesai di web", Toast.LENGTH_LONG).show()
                }
            }
        })

        // Immersive sticky mode hides the status and navigation bars; a swipe shows them only
        // briefly before they hide again.
        window.decorView.systemUiVisibility = (
                android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        or android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
                        or android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                )
    }

    // --- UNTUK MENAMPILKAN GEMBOK WAKTU ---
    private fun tampilkanLayarHukuman(sisaDetik: Long) {
        // HTML dilengkapi dengan CSS sederhana (inline) dan JavaScript Countdown Timer
        val pesanHukuman = """
            <!DOCTYPE html>
            <html>
            <head>
                <meta name="viewport" content="width=device-width, initial-scale=1.0">
                <style>
                    body { 
                        display: flex; justify-content: center; align-items: center; 
                        height: 100vh; background-color: #ffe6e6; 
                        text-align: center; font-family: sans-serif; 
                        margin: 0; padding: 20px; box-sizing: border-box; 
                    }
                    .container { 
                        background: white; padding: 30px; border-radius: 15px; 
                        box-shadow: 0 4px 8px rgba(0,0,0,0.2); 
                    }
                    h1 { color: #d32f2f; font-size: 24px; margin-top: 0; }
                    p { font-size: 16px; color: #333; line-height: 1.5; }
                    #timer { 
                        font-size: 40px; font-weight: bold; color: #d32f2f; 
                        display: block; margin: 15px 0; 
                    }
                </style>
            </head>
            <body>
                <div class="container">
                    <h1>🚫 PELANGGARAN TERDETEKSI!</h1>
                    <p>Anda terdeteksi keluar dari layar ujian.</p>
                    <p>Anda mendapatkan penalti selama:</p>
                    
                    <span id="timer">Menghitung...</span>
                    
                    <p id="pesan-bawah">Mohon tunggu di layar ini, halaman ujian akan otomatis terbuka setelah waktu habis.</p>
                </div>

                <script>
                    var timeLeft = $sisaDetik;
                    var elem = document.getElementById('timer');
                    
                    var timerId = setInterval(function() {
                        if (timeLeft <= 0) {
                            clearInterval(timerId);
                            elem.innerHTML = "MEMUAT...";
                            elem.style.color = "#4CAF50"; 
                            
                            // Mengirim sinyal ke Android bahwa waktu habis
                            window.location.href = "hukuman://selesai";
                        } else {
                            var minutes = Math.floor(timeLeft / 60);
                            var seconds = timeLeft % 60;
                            var secStr = seconds < 10 ? "0" + seconds : seconds;
                            var minStr = minutes < 10 ? "0" + minutes : minutes;
                            
                            elem.innerHTML = minStr + ":" + secStr;
                            timeLeft--;
                        }
                    }, 1000);
                </script>
            </body>
            </html>
        """.trimIndent()

        webView.loadDataWithBaseURL(null, pesanHukuman, "text/html", "UTF-8", null)
    }

    private fun hostDiizinkan(uri: android.net.Uri?): Boolean {
        // A null URI, a missing scheme or any scheme other than http or https is rejected before
        // the host is looked at.
        val scheme = uri?.scheme?.lowercase() ?: return false
        if (scheme != "https" && scheme != "http") return false
        val host = uri.host?.lowercase() ?: return false
        // Each entry matches the exact host or a subdomain, so a.ujian.kampus.example passes while
        // ujian.kampus.example.other.com fails, since it neither equals nor ends with any listed
        // name.
        return host == "ujian.kampus.example" || host.endsWith(".ujian.kampus.example") ||
                host == "script.google.com" || host.endsWith(".script.google.com") ||
                host == "script.googleusercontent.com" ||
                host.endsWith(".script.googleusercontent.com") ||
                host.endsWith("-script.googleusercontent.com")
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupWebView() {
        // Renders the WebView on a hardware layer.
        webView.setLayerType(android.view.View.LAYER_TYPE_HARDWARE, null)
        val settings = webView.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        // The whole default user-agent string is replaced rather than extended, so every request
        // carries only this fixed value.
        settings.userAgentString = "UjianAmanPKPBA"

        settings.cacheMode = WebSettings.LOAD_DEFAULT
        settings.loadsImagesAutomatically = true
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true

        // Compatibility mode lets a secure page load some insecure subresources according to
        // WebView's own rules instead of blocking all of them.
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // The checks run in a fixed order: the penalty scheme first, then logout, then the
                // host allow-list. Returning true cancels the navigation and returning false lets
                // the WebView load it.
                val urlTujuan = request?.url.toString()
                val urlSaatIni = view?.url ?: ""

                // --- MENANGKAP SINYAL WAKTU HABIS DARI JAVASCRIPT ---
                if (request?.url?.scheme.equals("hukuman", ignoreCase = true)) {
                    // Only the selesai host counts as the end signal; any other hukuman URL is
                    // swallowed without effect.
                    if (!request?.url?.host.equals("selesai", ignoreCase = true)) {
                        return true
                    }
                    val sharedPref = getSharedPreferences("UjianData", Context.MODE_PRIVATE)
                    val waktuPelanggaran = sharedPref.getLong("WAKTU_PELANGGARAN", 0L)
                    if (waktuPelanggaran <= 0L) {
                        return true
                    }
                    val waktuBerlalu = System.currentTimeMillis() - waktuPelanggaran
                    // The elapsed time is recomputed here rather than trusting the page's
                    // countdown, which starts from a truncated second count. For example, if the
                    // signal arrives 179,600 ms after the violation, 400 ms remain,
                    // (180000-179600)/1000 = 0, and a zero-second page is shown that fires the
                    // signal again one tick later.
                    if (waktuBerlalu < DURASI_HUKUMAN) {
                        tampilkanLayarHukuman((DURASI_HUKUMAN - waktuBerlalu) / 1000)
                        return true
                    }
                    // commit writes synchronously, so the key is already gone before onPause or
                    // onResume can read it again.
                    sharedPref.edit().remove("WAKTU_PELANGGARAN").commit() // Buka gembok!

                    // Clearing history keeps Back from returning to pages visited before the
                    // penalty.
                    webView.clearHistory()
                    // All cookies are removed and the store flushed, so the next load has no
                    // earlier session and asks for a new login.
                    android.webkit.CookieManager.getInstance().removeAllCookies(null)
                    android.webkit.CookieManager.getInstance().flush()

                    // Paksa loncat ke halaman login utama
                    val urlLoginUtama = "https://script.google.com/a/macros/kampus.example/s/SCRIPT_ID_PLACEHOLDER/exec"
                    webView.loadUrl(urlLoginUtama)

                    Toast.makeText(this@MainActivity, "Waktu penalti habis. Silakan login kembali.", Toast.LENGTH_LONG).show()
                    return true
                }

                // The check looks at the page currently shown, not at the target, to decide
                // whether a logout should be refused.
                val sedangMengerjakanKuis = urlSaatIni.contains("mod/quiz/attempt.php", ignoreCase = true)

                // Logout is detected by URL substring on any host, and this runs before the host
                // allow-list, so it is handled even on a host that would otherwise be blocked.
                val klikLogout = urlTujuan.contains("logout.php", ignoreCase = true) ||
                        urlTujuan.contains("login/logout", ignoreCase = true)

                // Inside a quiz attempt the logout is cancelled; elsewhere it ends the exam the
                // same way btnKeluar does.
                if (klikLogout) {
                    if (sedangMengerjakanKuis) {
                        Toast.makeText(this@MainActivity, "Selesaikan kuis (Submit) terlebih dahulu sebelum keluar!", Toast.LENGTH_LONG).show()
                        return true
                    } else {
                        isUjianSelesai = true
                        Toast.makeText(this@MainActivity, "Ujian selesai. Menutup aplikasi...", Toast.LENGTH_LONG).show()
                        stopLockTask()
                        finishAffinity()
                        return true
                    }
                }

                // Anything outside hostDiizinkan is cancelled, including other schemes such as
                // intent or mailto.
                if (!hostDiizinkan(request?.url)) {
                    Toast.makeText(this@MainActivity, "Akses di luar ujian diblokir!", Toast.LENGTH_SHORT).show()
                    return true
                }
                // Only allowed http or https hosts reach this line and load inside the same
                // WebView.
                return false
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                // Runs after each finished page on these hosts; it hides every div whose text
                // contains either phrase and stretches the first iframe to the full viewport
                // height.
                if (url?.contains("script.google") == true || url?.contains("googleusercontent") == true) {
                    val hapusBannerJs = """
                // 1. Mencari semua elemen div dan menyembunyikan yang berisi teks peringatan Google
                var divs = document.querySelectorAll('div');
                for (var i = 0; i < divs.length; i++) {
                    if (divs[i].textContent.includes('pengguna Google') || 
                        divs[i].textContent.includes('Google Apps Script')) {
                        divs[i].style.display = 'none';
                    }
                }
                
                // 2. Memperbaiki ukuran iframe agar layar Apps Script kembali penuh (tidak ada ruang kosong bekas banner di atas)
                var iframe = document.querySelector('iframe');
                if (iframe) {
                    iframe.style.height = '100vh';
                    iframe.style.marginTop = '0px';
                }
            """.trimIndent()
                    // The script runs in the loaded page, and its result is ignored because no
                    // callback is passed.
                    view?.evaluateJavascript(hapusBannerJs, null)
                }

                // The exit button is hidden whenever the URL contains quiz in any letter case and
                // shown again on every other page.
                if (url != null && url.contains("quiz", ignoreCase = true)) {
                    btnKeluar.visibility = android.view.View.GONE
                } else {
                    btnKeluar.visibility = android.view.View.VISIBLE
                }

                // This test is case-sensitive, unlike the button check above. The script does
                // nothing on pages without an id_quizpassword field.
                if (url != null && url.contains("quiz")) {
                    val passwordKuis = "QUIZ_PASSWORD_PLACEHOLDER"

                    val javascript = """
                        var pwdField = document.getElementById('id_quizpassword');
                        if (pwdField) {
                            // 1. Isi dan sembunyikan kotak password
                            pwdField.value = '$passwordKuis';
                            pwdField.style.display = 'none';
                            
                            // 2. Cari tombol Submit/Mulai dan simulasikan klik
                            var tombolSubmit = document.getElementById('id_submitbutton');
                            if (tombolSubmit) {
                                tombolSubmit.click();
                            } else {
                                // Pencarian alternatif jika tema Moodle sedikit berbeda
                                var form = pwdField.closest('form');
                                if (form) {
                                    var btn = form.querySelector('button[type="submit"], input[type="submit"]');
                                    if (btn) btn.click();
                                }
                            }
                        }
                    """.trimIndent()
                    // When a password field is found it is filled, hidden and its form submitted,
                    // either through id_submitbutton or the first submit control in the same form.
                    view?.evaluateJavascript(javascript, null)
                }
            }
        }

        // Consuming every long click blocks the text selection and context menu that a long press
        // would otherwise open.
        webView.setOnLongClickListener { true }
        webView.isHapticFeedbackEnabled = false
        val urlLoginUtama = "https://script.google.com/a/macros/kampus.example/s/SCRIPT_ID_PLACEHOLDER/exec"
        // This first load comes before onResume, so an active penalty replaces it with the
        // countdown page straight away.
        webView.loadUrl(urlLoginUtama)
    }

    // --- PENANGKAP PELANGGARAN (KLIK HOME / RECENTS / BUKA APLIKASI LAIN) ---
    override fun onPause() {
        super.onPause()
        // Deliberate exits set isUjianSelesai first, so they are never counted.
        if (isUjianSelesai) return

        val sharedPref = getSharedPreferences("UjianData", Context.MODE_PRIVATE)
        // The stored value is milliseconds since the epoch, and 0 means no penalty.
        val waktuPelanggaranAktif = sharedPref.getLong("WAKTU_PELANGGARAN", 0L)

        // Hanya catat pelanggaran baru JIKA peserta belum sedang dihukum
        if (waktuPelanggaranAktif == 0L) {
            // Only the first departure is stored; leaving again during a penalty keeps the
            // original start, so the three minutes are not restarted.
            val waktuSekarang = System.currentTimeMillis()

            // Menggunakan .commit() untuk menyimpan seketika
            sharedPref.edit().putLong("WAKTU_PELANGGARAN", waktuSekarang).commit()

            Toast.makeText(this, "Pelanggaran terdeteksi! Akun Anda dibekukan.", Toast.LENGTH_LONG).show()
        }
    }

    override fun onResume() {
        super.onResume()
        // Lock task mode is requested again on every resume, since each exit path calls
        // stopLockTask.
        startLockTask()
        // Resuming reopens the exam, so later pauses count as violations again.
        isUjianSelesai = false

        val sharedPref = getSharedPreferences("UjianData", Context.MODE_PRIVATE)
        val waktuPelanggaran = sharedPref.getLong("WAKTU_PELANGGARAN", 0L)
        val waktuSekarang = System.currentTimeMillis()

        // Worked example: a violation stored at T and a resume at T+45,500 ms give waktuBerlalu =
        // 45,500, below 180,000, so (180000-45500)/1000 = 134 seconds are shown after truncation.
        if (waktuPelanggaran > 0) {
            val waktuBerlalu = waktuSekarang - waktuPelanggaran

            if (waktuBerlalu < DURASI_HUKUMAN) {
                // MASIH DALAM MASA HUKUMAN -> Tampilkan layar merah + Timer
                val sisaWaktuDetik = (DURASI_HUKUMAN - waktuBerlalu) / 1000
                tampilkanLayarHukuman(sisaWaktuDetik)
            } else {
                // WAKTU HUKUMAN HABIS -> Buka gembok, hapus riwayat pelanggaran, balikin ke ujian
                sharedPref.edit().remove("WAKTU_PELANGGARAN").commit()

                // onResume runs after onCreate, so webView is normally assigned; the check only
                // stops the load from throwing if it is not.
                if (::webView.isInitialized) {
                    val urlUjian = "https://ujian.kampus.example/"
                    webView.loadUrl(urlUjian)
                    Toast.makeText(this, "Masa penalti habis. Silakan login kembali.", Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
