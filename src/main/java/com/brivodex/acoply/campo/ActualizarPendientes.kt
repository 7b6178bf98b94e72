package com.brivodex.acoply.campo

import com.brivodex.acoply.campo.version.PendientesDelTelefono

// Cuenta lo pendiente en el telefono: lo que queda sin entregar en la bandeja de salida, las fotos por
// subir y las visitas con avance sin encolar.
internal class ActualizarPendientes(private val model: CampoViewModel) {
  /**
   * executeAsOne throws unless exactly one row comes back, and nothing here catches it.
   */
  operator fun invoke(): PendientesDelTelefono {
    val pendientes = model.c.base.outboxQueries.contarPendientes().executeAsOne()
    val fotos = model.c.base.fotoQueries.contarPendientes().executeAsOne()
    // Visitas que traen avance y aun no estan encoladas para el servidor.
    val avance = model.c.base.visitaQueries.contarConAvanceSinEncolar().executeAsOne()
    // Arguments are positional: outbox, photos, then visits with unqueued progress; swapping them
    // mislabels the counts.
    return PendientesDelTelefono(pendientes, fotos, avance)
  }
}
