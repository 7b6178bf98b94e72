/*
 * Exercises the working-set queries, which hold pulled rows keyed by entity name and id. Each row
 * is tagged with an org, an optional orchard and a JSON body. The first test runs a pull-like
 * sequence of upserts, deletes and pruning down to the orchards still in scope. The second checks
 * how query listeners are notified, and that a failed transaction leaves no row behind.
 */
package com.brivodex.acoply.campo.datos

import android.app.Application
import com.brivodex.acoply.campo.sesion.PreferenciasCifradas
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ConjuntoTrabajoQueriesTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val driver = BaseCifrada.abrir(ctx, PreferenciasCifradas(ctx, "campo_cifrado", CifradorEnMemoria()))
    private val base = BaseCampo(driver)
    private val q = base.conjuntoTrabajoQueries

    @After
    fun cerrar() = driver.close()

    /**
     * Returns the ids of one entity in the order the query gives them. The assertions compare
     * exact lists, so that order matters.
     */
    private fun ids(entidad: String) = q.deEntidad(entidad).executeAsList().map { it.id }

    @Test
    fun elPullGuardaReemplazaBorraYPoda() {
        q.guardar("huertas", "h1", "o1", "h1", "{}", "t0")
        q.guardar("huertas", "h2", "o1", "h2", "{}", "t0")
        q.guardar("tareas", "t1", "o1", "h1", """{"v":1}""", "t0")
        q.guardar("tareas", "t2", "o1", "h2", "{}", "t0")
        q.guardar("tareas", "t3", "o1", null, "{}", "t0")
        q.guardar("alcance", "o1", "o1", null, "{}", "t0")
        // This call has the same entity and id as an earlier one, so the row is replaced rather
        // than duplicated. tareas still has three ids, and t1 now carries v 2.
        q.guardar("tareas", "t1", "o1", "h1", """{"v":2}""", "t1")
        assertEquals("""{"v":2}""", q.una("tareas", "t1").executeAsOne().fila)
        assertEquals(listOf("t1", "t2", "t3"), ids("tareas"))
        assertEquals(listOf("t1"), q.deHuerta("tareas", "h1").executeAsList().map { it.id })
        // A null orchard matches only rows stored with a null orchard, which here is t3 alone.
        assertEquals(listOf("t3"), q.deHuerta("tareas", null).executeAsList().map { it.id })

        q.borrar("tareas", "t2")
        assertNull(q.una("tareas", "t2").executeAsOneOrNull())
        q.guardar("tareas", "t2", "o1", "h2", "{}", "t1")
        // Sólo h1 sigue en el alcance: lo de h2 se va; lo que no es de una huerta se queda.
        q.podarFueraDeHuertas(setOf("h1"))
        assertEquals(listOf("h1"), ids("huertas"))
        assertEquals(listOf("t1", "t3"), ids("tareas"))
        // An empty set removes every row that has an orchard, h1 and t1 included. Rows with a null
        // orchard, t3 and the alcance row, survive.
        q.podarFueraDeHuertas(emptySet())
        assertEquals(listOf<String>(), ids("huertas"))
        assertEquals(listOf("t3"), ids("tareas"))

        // borrarEntidad only touches tareas; the alcance row is still there until vaciar clears
        // everything.
        q.borrarEntidad("tareas")
        assertEquals(listOf("o1"), ids("alcance"))
        q.vaciar()
        assertEquals(listOf<String>(), ids("alcance"))
    }

    @Test
    fun lasPantallasSeEnteranDeCadaCambioYUnaPaginaFallidaNoDejaNada() {
        var avisos = 0
        q.deHuerta("visitas", "h1").addListener { avisos++ }
        q.guardar("visitas", "v1", "o1", "h1", "{}", "t0")
        q.borrar("visitas", "v1")
        // Each write made outside a transaction notifies the listener once, so one insert and one
        // delete give 2.
        assertEquals(2, avisos)

        // runCatching swallows the thrown error. The transaction is rolled back, so v2 is not
        // stored and the listener is not called.
        runCatching {
            base.transaction {
                q.guardar("visitas", "v2", "o1", "h1", "{}", "t0")
                error("la página no se pudo aplicar")
            }
        }
        assertNull(q.una("visitas", "v2").executeAsOneOrNull())
        base.transaction {
            q.guardar("visitas", "v2", "o1", "h1", "{}", "t0")
            q.guardar("visitas", "v3", "o1", "h1", "{}", "t0")
        }
        assertEquals(listOf("v2", "v3"), q.deHuerta("visitas", "h1").executeAsList().map { it.id })
        // The count is 2 earlier, plus 0 from the rolled-back transaction, plus 1 for the
        // committed transaction with two inserts, giving 3.
        assertEquals(3, avisos)
    }
}
