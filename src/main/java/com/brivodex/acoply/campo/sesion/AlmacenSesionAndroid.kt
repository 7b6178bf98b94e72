package com.brivodex.acoply.campo.sesion

import com.brivodex.acoply.campo.red.jsonCampo

/**
 * Un blob JSON bajo la clave `sesion` del `PreferenciasCifradas`. Si el blob no se puede
 * leer, `leer` devuelve null.
 */
class AlmacenSesionAndroid(
    private val prefs: PreferenciasCifradas,
) : AlmacenSesion {

    override fun leer(): Sesion? {
        val guardado = prefs.leer(CLAVE) ?: return null
        // A corrupt or incompatible blob yields null instead of throwing, so callers treat it like
        // a missing session.
        return runCatching {
            jsonCampo.decodeFromString(Sesion.serializer(), guardado)
        }.getOrNull()
    }

    override fun guardar(sesion: Sesion) {
        // There is only one key, so each save replaces the previous session.
        prefs.escribir(CLAVE, jsonCampo.encodeToString(Sesion.serializer(), sesion))
    }

    override fun borrar() = prefs.borrar(CLAVE)

    private companion object {
        const val CLAVE = "sesion"
    }
}
