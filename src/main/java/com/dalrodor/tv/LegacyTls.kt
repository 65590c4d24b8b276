package com.dalrodor.tv

import android.app.Activity
import android.content.Context
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Build
import android.util.Base64
import android.webkit.SslErrorHandler
import java.io.ByteArrayInputStream
import java.net.URI
import java.net.URL
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * Connexions segures (HTTPS) en sistemes antics.
 *
 * Afegeix les arrels ISRG X1 i X2 a les arrels de sistema i les fa servir per defecte
 * a HttpsURLConnection. A la WebView, un certificat no de confiança només s'accepta
 * després de comprovar-lo nosaltres mateixos.
 */
object LegacyTls {

    /**
     * Set only after a full success, so a failed install leaves it false and a later call tries
     * again.
     */
    private var installed = false

    /** Cal fer servir aquestes connexions alternatives fins a Android 7.0 (API 24) inclòs. */
    fun needed(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1

    /** Afegeix les arrels ISRG a les de sistema i les fa servir per defecte a
     *  HttpsURLConnection. Només un cop i només en sistemes antics. */
    @Synchronized
    fun install(ctx: Context) {
        if (!needed() || installed) return
        try {
            // load(null, null) creates an empty in-memory store to fill.
            val ks = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null, null) }
            // 1) Copiem les arrels que ja té el sistema
            var i = 0
            val sys = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            // A null KeyStore selects the platform default roots; copying them keeps system trust
            // alongside ISRG.
            sys.init(null as KeyStore?)
            sys.trustManagers.filterIsInstance<X509TrustManager>().firstOrNull()
                ?.acceptedIssuers?.forEach { ks.setCertificateEntry("sys" + i++, it) }
            // 2) Afegim les arrels ISRG X1 i X2
            val cf = CertificateFactory.getInstance("X.509")
            // Alias prefixes differ from the "sys" entries, so no root overwrites another.
            listOf(R.raw.isrg_root_x1, R.raw.isrg_root_x2).forEachIndexed { j, res ->
                ctx.resources.openRawResource(res).use { ks.setCertificateEntry("isrg$j", cf.generateCertificate(it)) }
            }
            // 3) Les fem servir per defecte a totes les connexions HttpsURLConnection
            val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            tmf.init(ks)
            val sc = SSLContext.getInstance("TLS")
            sc.init(null, tmf.trustManagers, null)
            // Only affects HttpsURLConnection; WebView does not use it, hence checkWebView.
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.socketFactory)
            installed = true
        } catch (_: Exception) { /* si falla, no s'instal·la */ }
    }

    /** WebView: decidim si hem d'acceptar un error de certificat.
     *  Només ho fem si l'únic problema és que no és de confiança, només en els sistemes
     *  antics i només per al domini indicat (o els seus subdominis).
     *  Abans d'acceptar, descarreguem el certificat del servidor nosaltres mateixos i el
     *  comparem byte a byte; els certificats comprovats es recorden en memòria. */
    fun checkWebView(activity: Activity, domain: String, error: SslError, handler: SslErrorHandler) {
        val host = try { URI(error.url).host ?: "" } catch (_: Exception) { "" }
        // The leading dot means "a.example.com" matches "example.com" but "badexample.com" does
        // not.
        val domainOk = host == domain || host.endsWith(".$domain")
        val incomingCert = x509Of(error.certificate)
        // Any other error kind, newer systems, a foreign host or an unreadable certificate are
        // refused at once.
        if (!needed() || !domainOk || incomingCert == null || error.primaryError != SslError.SSL_UNTRUSTED) {
            handler.cancel(); return
        }
        val key = "$host:${Base64.encodeToString(incomingCert.encoded, Base64.NO_WRAP)}"
        synchronized(verified) { if (key in verified) { handler.proceed(); return } }
        // The re-fetch must use the extended roots; if installing failed, an untrusted server
        // makes connect throw and the request is cancelled.
        install(activity)
        // Network work runs off the UI thread; the handler is always answered back on the UI
        // thread.
        Thread {
            var trusted = false
            try {
                val conn = URL("https://$host/").openConnection() as HttpsURLConnection
                conn.connectTimeout = 10000; conn.readTimeout = 10000; conn.requestMethod = "HEAD"
                conn.connect()
                val serverCert = conn.serverCertificates.firstOrNull() as? X509Certificate
                conn.disconnect()
                // Only an exact DER byte match of the leaf certificate is accepted.
                if (serverCert != null && serverCert.encoded.contentEquals(incomingCert.encoded)) trusted = true
            } catch (_: Exception) {}
            if (trusted) synchronized(verified) { verified.add(key) }
            activity.runOnUiThread { if (trusted) handler.proceed() else handler.cancel() }
        }.start()
    }

    // Memòria dels ("host:certificat DER en Base64") certificats ja comprovats/de confiança
    private val verified = mutableSetOf<String>()

    /** Certificat de la WebView → X509Certificate, per poder comparar bytes. */
    private fun x509Of(c: SslCertificate?): X509Certificate? = try {
        // The saved bundle holds the DER bytes under this key; absent bytes yield null.
        val bytes = c?.let { SslCertificate.saveState(it).getByteArray("x509-certificate") }
        if (bytes != null) CertificateFactory.getInstance("X.509")
            .generateCertificate(ByteArrayInputStream(bytes)) as X509Certificate else null
    } catch (_: Exception) { null }
}
