/*
 * Checks PermisosDeCampo.decidir, which answers whether the user may capture an action in an org
 * and optional orchard. The answer comes only from the alcance rows of the working set. Each case
 * stores one alcance row per org through the same guardar the pull uses. It then compares the
 * resulting Decision, either Si or No with a reason, against reason constants from PermisoEnOrg
 * and PermisosDeCampo.
 */
package com.brivodex.acoply.campo.dominio

import android.app.Application
import com.brivodex.acoply.anfitrion.AlmacenDeLlavesAndroid
import com.brivodex.acoply.campo.datos.BaseCampo
import com.brivodex.acoply.campo.datos.BaseCifrada
import com.brivodex.acoply.campo.dominio.AccionDeCampo.APLICACION
import com.brivodex.acoply.campo.dominio.AccionDeCampo.LABOR
import com.brivodex.acoply.campo.dominio.AccionDeCampo.LECTURA
import com.brivodex.acoply.campo.dominio.AccionDeCampo.TAREA
import com.brivodex.acoply.campo.dominio.AccionDeCampo.VISITA
import com.brivodex.acoply.campo.dominio.PermisoEnOrg.Companion.FUERA_DE_ASIGNACION
import com.brivodex.acoply.campo.dominio.PermisoEnOrg.Companion.LECTURA_FUERA_DE_ASIGNACION
import com.brivodex.acoply.campo.dominio.PermisoEnOrg.Companion.QUIZA_ASESORA_POR_OTRA
import com.brivodex.acoply.campo.dominio.PermisoEnOrg.Companion.SIN_HUERTA
import com.brivodex.acoply.campo.dominio.PermisoEnOrg.Companion.SOLO_LECTURA
import com.brivodex.acoply.campo.sesion.Llavero
import com.brivodex.acoply.campo.sesion.PreferenciasCifradas
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Lo que cada rol puede capturar, leído de las filas `alcance` que deja el pull. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PermisosDeCampoTest {
    /**
     * Runs before the property initializers below, which build Llavero and open the database.
     */
    init {
        AlmacenDeLlavesAndroid.instalar()
    }
    private val ctx = RuntimeEnvironment.getApplication()
    private val driver = BaseCifrada.abrir(ctx, PreferenciasCifradas(ctx, "campo_cifrado", Llavero()))
    private val base = BaseCampo(driver)
    private val permisos = PermisosDeCampo(base)

    @After
    fun cerrar() = driver.close()

    /**
     * Stores an alcance row whose id and org are both the org, with no orchard. Its JSON is org_id
     * followed by fila, so fila must be JSON members without enclosing braces.
     */
    private fun alcance(org: String, fila: String) =
        base.conjuntoTrabajoQueries.guardar("alcance", org, org, null, """{"org_id":"$org",$fila}""", "t0")

    /**
     * Builds the expected rejection with the given reason, so assertions can compare whole
     * Decision values.
     */
    private fun no(motivo: String) = Decision.No(motivo)

    @Test
    fun cadaRolCapturaLoSuyo() {
        // With no alcance row for o1 yet, the answer is SIN_ALCANCE.
        assertEquals(no(PermisosDeCampo.SIN_ALCANCE), permisos.decidir("o1", LABOR, "h1"))

        // The productor owns h1 but is assigned to both h1 and h2. That difference drives the
        // APLICACION and LECTURA cases below.
        alcance("o1", """"relacion":"miembro","roles":["Productor"],"huertas_propias":["h1"],"huertas":["h1","h2"]""")
        alcance("o2", """"relacion":"miembro","roles":["Asesor Técnico"]""")
        alcance("o3", """"relacion":"asesora","roles_asesora":["Asesor Técnico"],"solo_lectura":false""")
        alcance("o4", """"relacion":"miembro","roles":["Productor"],"solo_lectura":true""")
        alcance("o5", """"relacion":"asesora","roles":[]""")

        // Productor: labores y tareas en toda la org; aplicaciones y lecturas sólo en sus huertas; visitas no.
        assertEquals(Decision.Si, permisos.decidir("o1", LABOR, "h2"))
        assertEquals(Decision.Si, permisos.decidir("o1", TAREA, "h2"))
        assertEquals(Decision.Si, permisos.decidir("o1", APLICACION, "h1"))
        assertEquals(no(FUERA_DE_ASIGNACION), permisos.decidir("o1", APLICACION, "h2"))
        // An action limited to owned orchards, requested with no orchard, is rejected as
        // SIN_HUERTA rather than as outside the assignment.
        assertEquals(no(SIN_HUERTA), permisos.decidir("o1", APLICACION, null))
        assertEquals(no(LECTURA_FUERA_DE_ASIGNACION), permisos.decidir("o1", LECTURA, "h2"))
        // Es asesor técnico en o2: el rechazo lo advierte.
        assertEquals(
            no("Las visitas las captura el asesor técnico de la huerta.$QUIZA_ASESORA_POR_OTRA"),
            permisos.decidir("o1", VISITA, "h1"),
        )

        // Asesor externo: visita cualquier huerta y cancela tareas, pero no registra lecturas.
        assertEquals(Decision.Si, permisos.decidir("o3", VISITA, "hx"))
        // hx appears in no list for o3, and the external adviser may still cancel tasks there.
        assertTrue(permisos.en("o3")!!.puedeCancelarTarea("hx"))
        // A No decision carries its reason in motivo, which is why the non-null assertion holds.
        assertTrue(permisos.decidir("o3", LECTURA, "hx").motivo!!.startsWith("Como asesor externo"))

        // Sólo lectura bloquea todo; la asesoría sin datos propios toma los roles de miembro.
        assertEquals(no(SOLO_LECTURA), permisos.decidir("o4", LABOR, "h1"))
        // o3 has solo_lectura false and the others leave it out, so only o4 is reported.
        assertEquals(setOf("o4"), permisos.orgsEnSoloLectura())
        // o5 is an adviser relation with an empty roles list and no roles_asesora, yet a visit at
        // an unlisted orchard is allowed.
        assertEquals(Decision.Si, permisos.decidir("o5", VISITA, "hy"))
    }
}
