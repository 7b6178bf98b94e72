package com.brivodex.acoply.campo.sesion

import com.brivodex.acoply.campo.red.jsonCampo
import com.brivodex.acoply.campo.sso.AlmacenPkce
import com.brivodex.acoply.campo.sso.EntradaPkce

import kotlinx.serialization.Serializable

/**
 * Entradas PKCE guardadas como JSON en el `PreferenciasCifradas`, una por `state`, bajo
 * el prefijo [PREFIJO]. El verifier es secreto, así que a disco va cifrado.
 */
class AlmacenPkceAndroid(
    private val prefs: PreferenciasCifradas,
) : AlmacenPkce {

    /**
     * Saving the same state again overwrites the earlier entry.
     */
    override fun guardar(state: String, entrada: EntradaPkce) {
        prefs.escribir(
            PREFIJO + state,
            jsonCampo.encodeToString(Guardada.serializer(), Guardada(entrada.verifier, entrada.creadoMs))
        )
    }

    override fun buscar(state: String): EntradaPkce? {
        val guardada = prefs.leer(PREFIJO + state) ?: return null
        // A blob that fails to decode counts as absent rather than as an error.
        val decodificada = runCatching {
            jsonCampo.decodeFromString(Guardada.serializer(), guardada)
        }.getOrNull() ?: return null
        // Se lee SIN borrar: la entrada solo se quita con `liberar` o `podar`.
        return EntradaPkce(decodificada.verifier, decodificada.creadoMs)
    }

    override fun liberar(state: String) {
        prefs.borrar(PREFIJO + state)
    }

    override fun podar(limiteMs: Long) {
        // Borra las entradas PKCE ilegibles y las creadas antes de `limiteMs`.
        for (clave in prefs.claves()) {
            if (!clave.startsWith(PREFIJO)) continue
            // The prefix is stripped here because `buscar` adds PREFIJO again.
            val entrada = buscar(clave.removePrefix(PREFIJO))
            // Unreadable entries are deleted as well, because `buscar` reports them as null and no
            // lookup could ever reach them.
            if (entrada == null || entrada.creadoMs < limiteMs) prefs.borrar(clave)
        }
    }

    @Serializable
    private data class Guardada(val verifier: String, val creadoMs: Long)

    private companion object {
        // Prefijo propio del almacén: los blobs de sesión (clave `sesion`) comparten el
        // mismo prefs, y un borrado por `state` no debe rozarlos.
        const val PREFIJO = "sso:pkce:"
    }
}
