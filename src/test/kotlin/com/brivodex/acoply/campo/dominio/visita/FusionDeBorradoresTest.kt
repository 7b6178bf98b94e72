/*
 * Tests the three-way merge of visit drafts. FusionDeBorradores.fusionar compares the phone's and
 * the server's drafts against their common base, joins the two evidence lists and records each
 * clash in `nuevos`. The clashes end up in the merged draft, where `aviso` renders them as a
 * single Spanish message.
 */
package com.brivodex.acoply.campo.dominio.visita

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class FusionDeBorradoresTest {
    private val base = BorradorVisita(
        objetivo = "Revisar trips",
        hallazgos = listOf(HallazgoBorrador("h1", descripcion = "Hojas con daño"), HallazgoBorrador("h2", descripcion = "Fruto rayado")),
        tareas = listOf(TareaBorrador("t1", titulo = "Podar")),
    )

    @Test
    fun fusionaATresViasYAvisaDeLoQueChocó() {
        // El teléfono cambió el objetivo y la descripción de h2; la web cambió el objetivo, puso
        // indicaciones, quitó h2 y la tarea (que el teléfono no tocó) y agregó h3.
        val telefono = base.copy(
            objetivo = "Revisar trips y ácaro",
            hallazgos = listOf(base.hallazgos[0], base.hallazgos[1].copy(descripcion = "Fruto rayado en la cara sur")),
        )
        val servidor = base.copy(
            objetivo = "Revisar ácaro",
            resumen = "Aplicar azufre",
            hallazgos = listOf(base.hallazgos[0], HallazgoBorrador("h3", descripcion = "Ramas secas")),
            tareas = emptyList(),
        )

        // The arguments are base, phone draft, server draft, phone evidence, server evidence and
        // the merge timestamp.
        val r = FusionDeBorradores.fusionar(base, telefono, servidor, listOf("a.webp"), listOf("b.webp", "a.webp"), "2025-06-01T10:00:00Z")

        assertEquals("Revisar trips y ácaro", r.borrador.objetivo)
        assertEquals("Aplicar azufre", r.borrador.resumen)
        // h2 survives because the phone edited it, even though the web removed it. The web's new
        // h3 is added.
        assertEquals(listOf("h1", "h2", "h3"), r.borrador.hallazgos.map { it.clientUuid })
        // The task is dropped because only the server touched it.
        assertEquals(emptyList<TareaBorrador>(), r.borrador.tareas)
        // The evidence lists are joined without duplicates: "a.webp" appears once.
        assertEquals(listOf("a.webp", "b.webp"), r.evidencias)
        assertEquals(listOf("hallazgos[h2]", "objetivo"), r.nuevos.map { it.campo })
        assertEquals(
            "La web cambió esta visita mientras tanto; se combinaron. Revisa: " +
                "Hallazgo «Fruto rayado en la cara sur»: la web lo quitó, pero aquí cambió; se conservó; " +
                "Objetivo: la web puso «Revisar ácaro», quedó «Revisar trips y ácaro».",
            FusionDeBorradores.aviso(r.borrador),
        )
        // Si el teléfono no escribió, manda la web sin aviso.
        val sinEscribir = FusionDeBorradores.fusionar(base, telefono, servidor, emptyList(), emptyList(), "t", telefonoEscribio = false)
        assertEquals("Revisar ácaro", sinEscribir.borrador.objetivo)
        // The removed-but-edited finding is still recorded as a clash.
        assertEquals(listOf("hallazgos[h2]"), sinEscribir.nuevos.map { it.campo })
        // A draft with no recorded clashes yields no message.
        assertNull(FusionDeBorradores.aviso(base))
    }
}
