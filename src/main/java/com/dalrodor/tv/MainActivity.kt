/*
 * Hosts the server's web client in a WebView and gives its JavaScript the Puente object under the
 * name "DalroDor". The server address is the one saved by the page or the built-in string, with
 * trailing slashes removed. An intent with "openItem" opens that item's details route, both at
 * launch and when a new intent arrives. Puente stores the session and notification choice, starts
 * downloads, the downloads screen and live TV, and drives Chromecast sending through LiveCast.
 * Calls from the page arrive off the UI thread, so the methods that touch the UI post to it.
 */
package com.dalrodor.tv

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.mediarouter.app.MediaRouteChooserDialog
import org.json.JSONObject

/**
 * Pantalla principal (móvil y TV): la web del servidor en una WebView.
 * La página pide a la app lo que no puede hacer ella (objeto "DalroDor").
 */
class MainActivity : Activity() {

    lateinit var web: WebView

    private fun prefs() = getSharedPreferences(EstrenosWorker.PREFS, Context.MODE_PRIVATE)

    // Dirección del servidor: la guardada por la página o la de fábrica.
    private fun servidor() = (prefs().getString("server", null) ?: getString(R.string.server_url)).trimEnd('/')

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LegacyTls.install(this)
        // The Cast session is set up before the page loads; CastHub.init returns at once if it
        // already succeeded.
        CastHub.init(this)
        web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.webViewClient = object : WebViewClient() {
            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                // Certificate errors are decided by LegacyTls, given the host of the configured
                // server.
                LegacyTls.checkWebView(this@MainActivity, Uri.parse(servidor()).host.orEmpty(), error, handler)
            }
        }
        web.addJavascriptInterface(Puente(), "DalroDor")
        setContentView(web)
        web.loadUrl(servidor() + "/web/" + ficha(intent))
    }

    // Un aviso abre la ficha del item en la página.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Storing the intent makes later getIntent calls see the new one.
        setIntent(intent)
        // An intent without the item extra leaves the page as it is.
        if (intent.hasExtra("openItem")) web.loadUrl(servidor() + "/web/" + ficha(intent))
    }

    /**
     * The id is URI-encoded; a missing intent or extra gives an empty string, so the web root
     * loads.
     */
    private fun ficha(i: Intent?) = i?.getStringExtra("openItem")?.let { "#/details?id=" + Uri.encode(it) } ?: ""

    private fun avisar(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_LONG).show()

    /** Lo que la página puede pedir; llega fuera del hilo de UI. */
    inner class Puente {
        // Sesión con el servidor: para los avisos y para renovar las descargas.
        @JavascriptInterface
        fun sesion(server: String, userId: String, auth: String) {
            // servidor() uses the saved server from the next load on.
            prefs().edit().putString("server", server).putString("user", userId).putString("auth", auth).apply()
            // Marks a live session, which keeps downloads playable for 30 days after it.
            Descargas.renovar(this@MainActivity)
        }

        @JavascriptInterface
        fun avisos(on: Boolean) {
            prefs().edit().putBoolean("avisos", on).apply()
            // Turning notices off cancels the work and skips the channel, scheduling and
            // permission steps.
            if (!on) { EstrenosWorker.cancel(this@MainActivity); return }
            EstrenosWorker.createChannel(this@MainActivity)
            EstrenosWorker.schedule(this@MainActivity)
            // From Android 13, posting notifications needs the runtime permission, and the request
            // is made on the UI thread.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) runOnUiThread {
                requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 1)
            }
        }

        // Runs on the page's bridge thread, which Descargas.descargar needs because it reads
        // subtitles over the network; malformed meta text makes JSONObject throw.
        @JavascriptInterface
        fun descargar(itemId: String, url: String, meta: String) =
            Descargas.descargar(this@MainActivity, itemId, url, JSONObject(meta))

        @JavascriptInterface
        fun misDescargas() = startActivity(Intent(this@MainActivity, DescargasActivity::class.java))

        // Tele en directo en este aparato.
        @JavascriptInterface
        fun verDirecto(payload: String, index: Int) = startActivity(
            Intent(this@MainActivity, LiveTvActivity::class.java)
                .putExtra(LiveTvActivity.EXTRA_PAYLOAD, payload).putExtra(LiveTvActivity.EXTRA_INDEX, index)
        )

        // Tele en directo al Chromecast.
        @JavascriptInterface
        fun enviarDirecto(payload: String, index: Int) = runOnUiThread {
            // LiveCast.start is called on the UI thread, and its result becomes a toast with
            // either the success text or the error.
            LiveCast.start(this@MainActivity, JSONObject(payload), index) { ok, err ->
                avisar(if (ok) "Enviando al Chromecast" else "No se pudo enviar: " + err)
            }
        }

        @JavascriptInterface
        fun enviando(): String? = if (LiveCast.active()) LiveCast.payloadForPhone() else null

        @JavascriptInterface
        fun pararEnvio() = runOnUiThread { LiveCast.end() }

        @JavascriptInterface
        fun elegirChromecast() = runOnUiThread {
            val ctx = ContextThemeWrapper(this@MainActivity, androidx.appcompat.R.style.Theme_AppCompat_Light)
            // The chooser needs an AppCompat-themed context, so the activity is wrapped in a light
            // AppCompat theme.
            MediaRouteChooserDialog(ctx).apply { routeSelector = CastSelectorProvider() }.show()
        }
    }
}
