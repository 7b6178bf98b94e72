package com.brivodex.acoply.campo.red

import com.brivodex.acoply.campo.ErrorTransitorio
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json

/**
 * Configuración JSON compartida: ignora claves desconocidas y emite
 * valores por defecto y nulos explícitos.
 */
val jsonCampo = Json {
    ignoreUnknownKeys = true //compat hacia adelante
    encodeDefaults = true
    explicitNulls = true // emite las claves con valor null
}

/**
 * POST con cuerpo JSON. Devuelve estado y texto de la respuesta; los
 * fallos del transporte se convierten en [ErrorTransitorio].
 */
suspend fun HttpClient.postJson(
    url: String,
    cuerpo: String,
    encabezados: Map<String, String>,
): RespuestaHttp =
    try {
        val statement: HttpStatement = preparePost(url) {
            encabezados.forEach { (nombre, valor) -> header(nombre, valor) }
            contentType(ContentType.Application.Json)
            setBody(cuerpo)
        }
        // The body is read inside the try, so a failure while reading it also becomes
        // ErrorTransitorio.
        val respuesta = statement.execute()
        RespuestaHttp(
            estado = respuesta.status.value,
            texto = respuesta.bodyAsText(),
        )
    } catch (e: CancellationException) {
        // Rethrown before the generic catch so coroutine cancellation is not reported as an
        // ErrorTransitorio.
        throw e
    } catch (e: Exception) {
        // Cualquier fallo del transporte se clasifica como transitorio.
        throw ErrorTransitorio("Sin conexión con el servidor: ${e.message ?: e::class.simpleName}", e)
    }
