/*
 * Tests situacionDe, which combines the local visit, the remote visit, this device id ("tel"),
 * this user ("u1"), whether uploads are pending and any rejection message into a Situacion. The
 * local and remote builders vary only the state and the take.
 */
package com.brivodex.acoply.campo.dominio.visita

import org.junit.Assert.assertEquals
import org.junit.Test

class SituacionDeVisitaTest {
    private fun remota(estado: String = "draft", toma: VisitaRemota.Toma? = null) = VisitaRemota(
        "v1", "o1", "h1", "dx_agronomico", estado, null, null, null, null, null, null, emptyList(), toma, null,
        emptyList(), null,
    )

    private fun local(estado: EstadoLocal) = VisitaLocal(
        "v1", "o1", "h1", "u1", TipoVisita.DIAGNOSTICO, "tomada", BorradorVisita(), emptyList(), estado,
        1, 1, "c1", null, "t0", "t0", null,
    )

    /**
     * A take held by this device and this user.
     */
    private val mia = VisitaRemota.Toma("tel", "u1", "Lucía", "t0")

    @Test
    fun laSituacionSaleDeLoLocalLoRemotoYLosRechazos() {
        fun s(l: VisitaLocal?, r: VisitaRemota?, pendientes: Boolean = false, rechazo: String? = null) =
            situacionDe(l, r, "tel", "u1", pendientes, rechazo)

        // With no local copy, a free draft can be taken, one taken elsewhere reports who holds it
        // and when, and a completed one is history.
        assertEquals(Situacion.Tomable, s(null, remota()))
        assertEquals(Situacion.TomadaPorOtro("Ana", "t1"), s(null, remota(toma = VisitaRemota.Toma("otro", "u2", "Ana", "t1"))))
        assertEquals(Situacion.Historial, s(null, remota("completed")))
        assertEquals(Situacion.EnCaptura, s(local(EstadoLocal.CAPTURANDO), remota(toma = mia)))
        // Con algo sin subir, lo que diga el servidor todavía no cuenta.
        assertEquals(Situacion.EnCaptura, s(local(EstadoLocal.CAPTURANDO), remota("completed"), pendientes = true))
        assertEquals(Situacion.Perdida("La visita se cerró desde la web."), s(local(EstadoLocal.CAPTURANDO), remota("completed")))
        // A visit freed on the web is lost but can be taken again.
        assertEquals(
            Situacion.Perdida("La visita se liberó desde la web.", tomable = true),
            s(local(EstadoLocal.CAPTURANDO), remota()),
        )
        // A rejection message overrides pending uploads and makes the visit lost and not takeable,
        // using that message as the reason.
        assertEquals(Situacion.Perdida("Ya la tomó otra persona", tomable = false),
            s(local(EstadoLocal.CAPTURANDO), remota(toma = VisitaRemota.Toma("otro", "u2", "Ana", "t1")), pendientes = true, rechazo = "Ya la tomó otra persona"))
        // A local NO_ENTREGADA state is reported as lost with the noEntregada flag set.
        assertEquals(true, (s(local(EstadoLocal.NO_ENTREGADA), remota(toma = mia)) as Situacion.Perdida).noEntregada)
        assertEquals(Situacion.CerradaEnElTelefono(EstadoLocal.COMPLETADA), s(local(EstadoLocal.COMPLETADA), remota(toma = mia)))
        assertEquals(Situacion.CerradaEnElTelefono(EstadoLocal.SOLTADA), s(local(EstadoLocal.SOLTADA), remota(), pendientes = true))
        // Once the drop is no longer pending and the server shows the visit free, it can be taken
        // again.
        assertEquals(Situacion.Tomable, s(local(EstadoLocal.SOLTADA), remota()))
    }
}
