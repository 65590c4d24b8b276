/*
 * Tests EstrenosWorker by running its doWork directly against ServidorFalso and reading what
 * NotificationManager received. Its settings (the notice switch, server, user and auth header) are
 * written to the worker's SharedPreferences before each run. The first run only records a
 * baseline; later runs report items added since. The steps of the main test therefore build on
 * each other and must stay in this order.
 */
package com.dalrodor.tv

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.testing.TestWorkerBuilder
import com.dalrodor.tv.stubs.ServidorFalso
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class EstrenosTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()
    private val srv = ServidorFalso().start()
    private val nm = ctx.getSystemService(NotificationManager::class.java)!!
    private val prefs = ctx.getSharedPreferences(EstrenosWorker.PREFS, Context.MODE_PRIVATE)

    @After fun parar() = srv.stop()

    /**
     * TestWorkerBuilder runs doWork synchronously and returns its Result.
     */
    private fun ejecutar() = TestWorkerBuilder.from(ctx, EstrenosWorker::class.java, Executors.newSingleThreadExecutor()).build().doWork()

    /**
     * Maps each title to its text, so two notices with the same title would collapse into one
     * entry.
     */
    private fun avisos() = shadowOf(nm).allNotifications.associate {
        it.extras.getString("android.title") to it.extras.getString("android.text")
    }

    /**
     * The item is stamped as created now, which makes it the newest in DateCreated queries.
     */
    private fun nuevo(id: String, tipo: String, nombre: String, serie: String? = null, t: Int = 0, e: Int = 0) =
        srv.add(JSONObject().put("Id", id).put("Type", tipo).put("Name", nombre).putOpt("SeriesId", serie)
            .put("ParentIndexNumber", t).put("IndexNumber", e))

    @Test fun avisaDeLoNuevoDeLasSeriesQueSigueYDeLasPeliculas() {
        shadowOf(ctx).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        prefs.edit().putBoolean("avisos", true).putString("server", srv.base + "/").putString("user", "u1")
            .putString("auth", "MediaBrowser Token=\"${srv.token}\"").apply()
        // Primera vez: solo toma nota.
        assertEquals(ListenableWorker.Result.success(), ejecutar())
        assertTrue(shadowOf(nm).allNotifications.isEmpty())

        nuevo("ep102", "Episode", "La Huida", "serie1", 1, 2)
        nuevo("ep103", "Episode", "El Regreso", "serie1", 1, 3)
        // ep201 belongs to serie2, for which no notice is expected.
        nuevo("ep201", "Episode", "Sin Fans", "serie2", 1, 1)
        nuevo("peli2", "Movie", "Niebla")
        nuevo("peli3", "Movie", "Marea")
        assertEquals(ListenableWorker.Result.success(), ejecutar())
        // The series name "La Casa" comes from the library file, not from the items added here.
        // The films are named newest first, so Marea comes before Niebla.
        assertEquals(mapOf(
            "2 capítulos nuevos de La Casa" to "Desde T1E2. Ya puedes verlos en DalroDor",
            "2 películas nuevas en DalroDor" to "Marea y Niebla"), avisos())
        // Tocar el aviso de la serie abre su ficha.
        val serie = shadowOf(nm).allNotifications.first { it.extras.getString("android.title")!!.contains("La Casa") }
        val abre = shadowOf(serie.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, abre.component!!.className)
        assertEquals("serie1", abre.getStringExtra("openItem"))

        // Un capítulo suelto y muchas películas.
        nm.cancelAll()
        nuevo("ep104", "Episode", "Final", "serie1", 2, 1)
        for (n in listOf("A", "B", "C", "D")) nuevo("p$n", "Movie", n)
        ejecutar()
        // With four films, the two newest are named and the rest are counted.
        assertEquals(mapOf("Nuevo capítulo de La Casa" to "T2E1: Final",
            "4 películas nuevas en DalroDor" to "D, C y 2 más"), avisos())

        // El servidor falla a medias: se reintenta y el reintento aún avisa.
        nm.cancelAll()
        nuevo("ep105", "Episode", "Epílogo", "serie1", 2, 2)
        // Every call containing "Ids=" gets a 503, and the worker answers retry. The next run
        // still reports ep105, so the failed run did not move its record forward.
        srv.falla = { "Ids=" in it }
        assertEquals(ListenableWorker.Result.retry(), ejecutar())
        srv.falla = { false }
        ejecutar()
        assertEquals(mapOf("Nuevo capítulo de La Casa" to "T2E2: Epílogo"), avisos())

        // Sesión caducada: se borra el auth.
        prefs.edit().putString("auth", "MediaBrowser Token=\"caducado\"").apply()
        // The server answers 401 to this token, and the worker responds by deleting the saved
        // auth.
        ejecutar()
        assertNull(prefs.getString("auth", null))
    }

    @Test fun sinAvisosActivadosNoPreguntaAlServidor() {
        prefs.edit().putBoolean("avisos", false).putString("server", srv.base).putString("user", "u1").putString("auth", "x").apply()
        assertEquals(ListenableWorker.Result.success(), ejecutar())
        assertTrue(srv.llamadas.isEmpty())
    }
}
