/*
 * Speaks the tus resumable-upload protocol to a Supabase Storage project through a Ktor client.
 * crear POSTs a new upload and returns its resolved URL, desplazamiento HEADs that URL to read the
 * server offset, and enviar PATCHes a chunk starting at a given offset and returns the new offset.
 * enStorage checks a finished object through Storage's REST info endpoint instead of tus. Every
 * request passes through llamar, which refuses URLs outside the project and adds the credentials.
 * Failed responses are classified by errorDe into NoAutorizado, ErrorTransitorio or
 * ErrorDelServidor.
 */
package com.brivodex.acoply.campo.fotos

import com.brivodex.acoply.campo.ConfigCampo
import com.brivodex.acoply.campo.ErrorDelServidor
import com.brivodex.acoply.campo.ErrorTransitorio
import com.brivodex.acoply.campo.NoAutorizado
import com.brivodex.acoply.campo.red.jsonCampo
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.client.utils.EmptyContent
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.content.ByteArrayContent
import java.util.concurrent.CancellationException
import kotlin.io.encoding.Base64
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Conversación tus-1.0.0 contra Supabase Storage.
 */
class ServidorTusSupabase(
    private val http: HttpClient,
    private val config: ConfigCampo,
) : ServidorTus {

    private val endpoint: String
        get() = "${config.supabaseUrl.trimEnd('/')}/storage/v1/upload/resumable"

    override suspend fun crear(token: String, objeto: ObjetoTus): String {
        // Metadata codificada según tus: "clave valorbase64".
        val metadata = listOf(
            "bucketName" to objeto.bucket,
            "objectName" to objeto.nombre,
            "contentType" to objeto.tipo,
            "cacheControl" to "3600",
            "metadata" to objeto.metadatos.toString(),
        ).joinToString(",") { (k, v) ->
            "$k ${Base64.encode(v.encodeToByteArray())}"
        }

        val respuesta = llamar(HttpMethod.Post, endpoint, token) {
            header("Upload-Length", objeto.largo.toString())
            header("Upload-Metadata", metadata)
            // Pide sobrescribir el objeto si ya existe.
            header("x-upsert", "true")
            // Creation only declares the length and metadata; the bytes travel later in enviar's
            // PATCH requests.
            setBody(EmptyContent)
        }

        // Only 201 counts as created, so even a 200 goes through errorDe.
        if (respuesta.status.value != 201) throw errorDe(respuesta)

        val ubicacion = respuesta.headers["Location"]
            ?: throw ErrorDelServidor(respuesta.status.value, "la creación no devolvió Location")
        // The returned URL always points at the configured project, whatever host Location named.
        return resolver(ubicacion)
    }

    override suspend fun desplazamiento(token: String, url: String): Long? {
        val respuesta = llamar(HttpMethod.Head, url, token) {}
        return when (respuesta.status.value) {
            in 200..299 -> respuesta.headers["Upload-Offset"]?.toLongOrNull()
                ?: throw ErrorDelServidor(respuesta.status.value, "HEAD sin Upload-Offset")
            // An upload the server no longer knows yields null rather than an error.
            404, 410 -> null
            else -> throw errorDe(respuesta)
        }
    }

    override suspend fun enviar(token: String, url: String, desde: Long, bytes: ByteArray): Long {
        val respuesta = llamar(HttpMethod.Patch, url, token) {
            header("Upload-Offset", desde.toString())
            setBody(ByteArrayContent(bytes, ContentType("application", "offset+octet-stream")))
        }

        return when (respuesta.status.value) {
            in 200..299 -> respuesta.headers["Upload-Offset"]?.toLongOrNull()
                ?: (desde + bytes.size)
            404, 410 -> throw SubidaCaducada()
            // 409 means the server's offset differs from desde.
            409 -> throw DesplazamientoDistinto()
            else -> throw errorDe(respuesta)
        }
    }

    override suspend fun enStorage(token: String, bucket: String, nombre: String): ObjetoEnStorage? {
        // La info del objeto vive en el API REST de Storage, no en el protocolo
        // tus: `/storage/v1/object/info/{bucket}/{objeto}`.
        val url = "${config.supabaseUrl.trimEnd('/')}/storage/v1/object/info/$bucket/$nombre"
        val respuesta = llamar(HttpMethod.Get, url, token, tus = false) {}
        return when (respuesta.status.value) {
            in 200..299 -> {
                // A body that fails to parse or is not a JSON object still counts as present, with
                // unknown size.
                val objeto = runCatching { jsonCampo.parseToJsonElement(respuesta.bodyAsText()) as? JsonObject }
                    .getOrNull()
                    ?: return ObjetoEnStorage(bytes = null)
                // size is taken only from a JSON number; a string such as "123" leaves bytes null.
                ObjetoEnStorage(
                    bytes = objeto.get("size")?.let { it as? JsonPrimitive }?.takeIf { !it.isString }
                        ?.contentOrNull?.toLongOrNull(),
                    // La huella se normaliza a minúsculas. Se busca primero en
                    // `metadata`; `user_metadata` queda como respaldo.
                    sha256 = (huellaEn(objeto, "metadata") ?: huellaEn(objeto, "user_metadata"))
                        ?.trim()?.lowercase(),
                )
            }
            // 400/404: el objeto no está en Storage.
            400, 404 -> null
            else -> throw errorDe(respuesta)
        }
    }

    /** El `sha256` que firma una de las dos metadata (`metadata`/`user_metadata`). */
    private fun huellaEn(objeto: JsonObject?, bloque: String): String? =
        (objeto?.get(bloque) as? JsonObject)?.get("sha256")?.let { it as? JsonPrimitive }
            ?.takeIf { it.isString }?.contentOrNull

    /**
     * Revalida el origen y traduce los fallos de red a [ErrorTransitorio].
     */
    private suspend fun llamar(
        metodo: HttpMethod,
        url: String,
        token: String,
        tus: Boolean = true,
        bloque: HttpRequestBuilder.() -> Unit,
    ): HttpResponse {
        // El token no sale del proyecto: se revalida la URL antes de llamar.
        if (!esDelProyecto(url)) {
            // Status 0 marks a refusal made locally, before any request is sent.
            throw ErrorDelServidor(0, "URL de subida fuera del proyecto: $url")
        }
        return try {
            HttpStatement(
                HttpRequestBuilder().apply {
                    url(url)
                    this.method = metodo
                    header("Authorization", "Bearer $token")
                    header("apikey", config.anonKey)
                    if (tus) header("Tus-Resumable", "1.0.0")
                    bloque()
                },
                http,
            ).execute()
        } catch (e: CancellationException) {
            // Cancellation is rethrown as is, so cancelling the coroutine is not reported as a
            // lost connection.
            throw e
        } catch (e: Exception) {
            // Only failures to send or receive land here; HTTP error statuses come back as a
            // normal response.
            throw ErrorTransitorio("Sin conexión con Storage: ${e.message ?: e::class.simpleName}", e)
        }
    }

    private suspend fun errorDe(r: HttpResponse): Exception {
        val estado = r.status.value
        // If the body cannot be read, classification continues with an empty body.
        val cuerpo = runCatching { r.bodyAsText() }.getOrDefault("")
        return when {
            tokenRechazado(estado, cuerpo) ->
                NoAutorizado("Storage rechazó el token (HTTP $estado)")
            // 408, 429 and any 5xx are retryable; other statuses, such as a 400 without a JWT
            // complaint, become ErrorDelServidor carrying the body.
            estado == 408 || estado == 429 || estado >= 500 ->
                ErrorTransitorio("Storage respondió $estado")
            else -> ErrorDelServidor(estado, cuerpo)
        }
    }

    private fun resolver(ubicacion: String): String {
        // La Location puede llegar relativa o como URL absoluta. Las dos caben.
        val ruta = when {
            ubicacion.startsWith("https://") || ubicacion.startsWith("http://") ->
                ubicacion.substringAfter("://").substringAfter('/', missingDelimiterValue = "/")
                    .let { "/$it" }
            ubicacion.startsWith("/") -> ubicacion
            else -> "/storage/v1/upload/resumable/$ubicacion"
        }
        // Defensa: si la ubicación apunta fuera del endpoint de uploads, no
        // debemos seguirla.
        if (!ruta.startsWith("/storage/v1/upload/resumable/")) {
            throw ErrorDelServidor(201, "Location inesperada de la subida: $ubicacion")
        }
        // The path is always joined to the configured base, never to the host the server sent.
        return "${config.supabaseUrl.trimEnd('/')}$ruta"
    }

    private fun esDelProyecto(url: String): Boolean {
        val base = config.supabaseUrl.trimEnd('/')
        val storage = base.replaceFirst(".supabase.co", ".storage.supabase.co")
        // Requiring the trailing slash stops a host that merely starts with the base text from
        // matching.
        return url.startsWith("$base/") || url.startsWith("$storage/")
    }

    companion object {
        /**
         * Un 401 es siempre token. Con 400/403 solo cuenta si el cuerpo
         * nombra un JWT inválido o vencido.
         */
        internal fun tokenRechazado(estado: Int, cuerpo: String): Boolean {
            // 401 is treated as token rejection regardless of the body.
            if (estado == 401) return true
            if (estado != 400 && estado != 403) return false

            val objeto = runCatching { jsonCampo.parseToJsonElement(cuerpo) as? JsonObject }.getOrNull()
            val codigo = listOfNotNull(
                objeto.texto("code"),
                objeto.texto("error"),
            )
            // The code and error fields are compared to InvalidJWT ignoring case.
            if (codigo.any { it.equals("InvalidJWT", ignoreCase = true) }) return true
            val estadoInterno = (objeto.texto("statusCode") ?: objeto.texto("httpStatusCode"))
                ?.trim()?.toIntOrNull()
            // The inner status may arrive as a JSON string or number; texto returns the content
            // either way, and trim plus toIntOrNull handle both.
            if (estadoInterno == 401) return true

            // Without a message field the whole body is searched, so plain-text or unparseable
            // bodies are still checked for JWT phrases.
            val mensaje = (objeto.texto("message") ?: cuerpo).lowercase()
            return "jwt expired" in mensaje ||
                "\"exp\" claim" in mensaje ||
                "exp claim" in mensaje ||
                "invalidjwt" in mensaje
        }

        /**
         * Declared on a nullable receiver so a body that failed to parse simply yields null for
         * every key.
         */
        private fun JsonObject?.texto(clave: String) =
            (this?.get(clave) as? JsonPrimitive)?.contentOrNull
    }
}
