package com.dalrodor.tv

import android.widget.Toast

// Shows the download notice (or the given error) and tells the web page that
// the download state of this item changed.
class DownloadNotifyAction(
        private val activity: MainActivity,
        private val itemId: String
    ) : (String?) -> Unit {
        override fun invoke(err: String?) {
            // A non-zero notMetRequirements means the download waits in the queue, reported as
            // waiting for wifi.
            val msg = err ?: if (Descargas.manager(activity).notMetRequirements != 0)
                "En cola: empezará en cuanto haya wifi. Puedes verla en «Mis descargas»."
            else "Descargando. La tendrás en «Mis descargas» (⬇ en el menú de tu perfil)."
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
            activity.web.evaluateJavascript(
                "window.vsDownloadChanged && window.vsDownloadChanged('" +
                    itemId.filter { it.isLetterOrDigit() } + "')", null
            )
        }
    }
