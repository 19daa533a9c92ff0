/*
 * Shows one of three bundled HTML documents (privacy, terms or support) in a WebView. The document
 * is chosen from the intent extra. The page is loaded from the app assets with theme query
 * parameters, and after each load a script adds CSS classes for embedded and dark mode. Web, mail
 * and phone links go to outside apps. Both the toolbar back button and system back step through
 * WebView history before leaving.
 */
package com.example.messapp

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback

class LegalActivity : BaseActivity() {

    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_legal)
        applyInsetsToTopBar()

        // A missing or unrecognised extra falls through both else branches, giving the privacy
        // file and title.
        val doc = intent.getStringExtra(EXTRA_DOC) ?: DOC_PRIVACY
        val fileName = when (doc) {
            DOC_TERMS -> "terms.html"
            DOC_SUPPORT -> "support.html"
            else -> "privacy.html"
        }
        val titleText = when (doc) {
            DOC_TERMS -> "Пользовательское соглашение"
            DOC_SUPPORT -> "Поддержка"
            else -> "Политика конфиденциальности"
        }

        findViewById<TextView>(R.id.titleText).text = titleText
        findViewById<ImageButton>(R.id.buttonBack).setOnClickListener {
            // The click listener is attached before webView is assigned, so the property is
            // checked before use.
            if (this::webView.isInitialized && webView.canGoBack()) {
                webView.goBack()
            } else {
                finish()
            }
        }

        webView = findViewById(R.id.legalWebView)
        // Colour 0 is fully transparent, so the activity background shows behind the page.
        webView.setBackgroundColor(0)

        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = false
        webView.settings.allowFileAccess = false
        webView.settings.allowContentAccess = false
        webView.settings.setSupportZoom(false)
        webView.settings.builtInZoomControls = false
        webView.settings.displayZoomControls = false
        webView.settings.loadWithOverviewMode = true
        webView.settings.useWideViewPort = true

        val darkTheme = SessionManager(this).isDarkTheme()
        val theme = if (darkTheme) "dark" else "light"

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val uri = request?.url ?: return false
                // Returning true stops the WebView from loading these schemes itself; other
                // schemes, such as the asset file URLs, return false and load in place.
                return when (uri.scheme?.lowercase()) {
                    "mailto", "tel", "http", "https" -> {
                        openExternal(uri)
                        true
                    }
                    else -> false
                }
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // This runs after every finished page, so pages reached by in-page navigation also
                // get the embedded and theme classes.
                val enableEmbedded = buildString {
                    append("document.documentElement.classList.add('embedded');")
                    append("document.body.classList.add('embedded');")
                    if (darkTheme) {
                        append("document.documentElement.classList.add('theme-dark');")
                        append("document.body.classList.add('theme-dark');")
                    }
                }
                view?.evaluateJavascript(enableEmbedded, null)
            }
        }

        webView.loadUrl("file:///android_asset/legal/$fileName?theme=$theme&embedded=1")

        // Back first walks WebView history; at the start of history the callback disables itself
        // and re-dispatches, so the default back action runs instead of this callback recursing.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (webView.canGoBack()) {
                    webView.goBack()
                    return
                }
                isEnabled = false
                onBackPressedDispatcher.onBackPressed()
            }
        })
    }

    private fun openExternal(uri: Uri) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, uri)
            startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, "Не найдено приложение для открытия ссылки", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onDestroy() {
        // webView is only assigned partway through onCreate, so it is destroyed only if that point
        // was reached.
        if (this::webView.isInitialized) {
            webView.destroy()
        }
        super.onDestroy()
    }

    companion object {
        const val EXTRA_DOC = "extra_doc"
        const val DOC_PRIVACY = "privacy"
        const val DOC_TERMS = "terms"
        const val DOC_SUPPORT = "support"
    }
}
