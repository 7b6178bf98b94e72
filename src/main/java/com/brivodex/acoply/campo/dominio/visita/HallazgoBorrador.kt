package com.brivodex.acoply.campo.dominio.visita

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Borrador de hallazgo del formulario.
 */
data class HallazgoBorrador(
    val clientUuid: String,
    val categoria: String = "",
    val severidad: String = "",
    val descripcion: String = "",
    val agenteSospechado: String = "",
    val evidencias: List<String> = emptyList(),
    val certeza: Certeza = Certeza.HIPOTESIS,
    val ubicacion: Ubicacion? = null,
) {
    /**
     * A description made only of whitespace does not count.
     */
    val cuenta: Boolean get() = descripcion.isNotBlank()

    /**
     * `local=true` agrega `certeza` y `ubicacion` al JSON del borrador;
     * con `local=false` ambos se omiten.
     *
     * En la vía local el objeto `ubicacion` se omite si no
     * [Ubicacion.valida].
     */
    internal fun json(local: Boolean): JsonObject = buildJsonObject {
        // A blank uuid written here is replaced by a fresh `nuevoId()` when the draft is read
        // back.
        put("client_uuid", clientUuid)
        put("categoria", categoria)
        put("severidad", severidad)
        put("descripcion", descripcion)
        // This key differs in style from the others, but `desde` reads the same "suspectedAgent"
        // key, so renaming it in one place alone loses the value on reload.
        put("suspectedAgent", agenteSospechado)
        putJsonArray("evidencias") { evidencias.forEach { add(JsonPrimitive(it)) } }
        if (local) {
            // Stored through `clave` so that `Certeza.de` can read it back in `desde`; both must
            // stay in step.
            put("certeza", certeza.clave)
            ubicacion?.takeIf { it.valida }?.let { put("ubicacion", it.aJson()) }
        }
    }

    companion object {
        /**
         * Reconstruye el borrador desde su JSON persistido. Sin
         * `client_uuid` (o en blanco) se usa [nuevoId]; una severidad
         * desconocida queda vacía.
         */
        internal fun desde(h: JsonObject, nuevoId: () -> String): HallazgoBorrador =
            HallazgoBorrador(
                clientUuid = h.textoONulo("client_uuid")?.ifBlank { null } ?: nuevoId(),
                categoria = h.texto("categoria"),
                severidad = h.texto("severidad").takeIf { Severidad.de(it) != null }.orEmpty(),
                descripcion = h.texto("descripcion"),
                agenteSospechado = h.texto("suspectedAgent"),
                evidencias = (h["evidencias"] as? JsonArray)?.mapNotNull {
                    (it as? JsonPrimitive)?.contentOrNull
                } ?: emptyList(),
                certeza = Certeza.de(h.textoONulo("certeza")),
                ubicacion = Ubicacion.desde(h["ubicacion"]),
            )
    }
}
