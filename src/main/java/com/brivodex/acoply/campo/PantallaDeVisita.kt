package com.brivodex.acoply.campo

/**
 * Las pantallas del flujo de una visita, cada una con su título fijo.
 */
internal sealed interface PantallaDeVisita : Pantalla {

  /**
   * Titles are fixed per type and not unique: Captura and Historial both show "Visita", so tell
   * screens apart by type, not by titulo.
   */
  val titulo: String

  /** Las fotos de la visita. */
  data class Camara(
    val visitaId: String,
    /** Opcional: puede ser `null`. */
    val hallazgo: String?,
  ) : PantallaDeVisita {
    /**
     * The title stays "Fotos" whether hallazgo is null or not.
     */
    override val titulo: String get() = "Fotos"
  }

  /** La captura de la visita. */
  data class Captura(val visitaId: String) : PantallaDeVisita {
    override val titulo: String get() = "Visita"
  }

  /** Una foto de la visita. */
  data class Foto(
    val visitaId: String,
    val fotoId: String,
  ) : PantallaDeVisita {
    override val titulo: String get() = "Foto"
  }

  /** Un hallazgo de la visita. */
  data class Hallazgo(
    val visitaId: String,
    val hallazgo: String,
  ) : PantallaDeVisita {
    override val titulo: String get() = "Hallazgo"
  }

  /** El historial de la visita. */
  data class Historial(val visitaId: String) : PantallaDeVisita {
    override val titulo: String get() = "Visita"
  }

  /** La mezcla en tanque de la visita. */
  data class Mezcla(val visitaId: String) : PantallaDeVisita {
    override val titulo: String get() = "Mezcla en tanque"
  }

  /** Una visita nueva sobre la huerta. */
  data class Nueva(val huertaId: String) : PantallaDeVisita {
    /**
     * This is the only screen keyed by huertaId instead of visitaId.
     */
    override val titulo: String get() = "Nueva visita"
  }

  /** La lectura de suelo de la visita. */
  data class Sonda(val visitaId: String) : PantallaDeVisita {
    override val titulo: String get() = "Lectura de suelo"
  }
}
