// Sustituto en 127.0.0.1 del backend de la app (sync, SSO/GoTrue, storage, manifiesto de versión), para correrla y probarla aquí.
package com.brivodex.acoply.servidor

import com.brivodex.acoply.campo.contrato.ContratoSync.Entidades
import com.brivodex.acoply.campo.contrato.ContratoSync.Estados
import com.brivodex.acoply.campo.contrato.ContratoSync.Kinds
import com.brivodex.acoply.campo.contrato.ContratoSync.Motivos
import com.brivodex.acoply.campo.dominio.reglas.EstadoTarea
import com.brivodex.acoply.campo.dominio.reglas.TransicionesTarea
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * El backend de la app en un solo proceso: los RPC `sync_push`/`sync_pull` de Postgrest, el IdP
 * con PKCE y el canje `sso-callback`, el refresco y cierre de GoTrue, las subidas TUS de Storage
 * con la info de objeto, y el manifiesto de versión. Sus datos salen de `semilla.json`.
 *
 * Todo se atiende en el hilo del servidor, una petición a la vez; los ajustes de prueba
 * toman el mismo candado.
 */
class ServidorDePrueba private constructor(semilla: JsonObject) {
    private lateinit var http: HttpServer

    /** `http://127.0.0.1:<puerto>`: lo que va en `ConfigCampo.supabaseUrl` y `idpUrl`. */
    val urlBase: String get() = "http://127.0.0.1:${http.address.port}"

    /** Vida, en segundos, de cada access token que se emite desde ahora. */
    @Volatile var vidaTokenSeg: Long = 3600

    /** Cuerpo del manifiesto de versión; `null` responde 404. */
    @Volatile var manifiesto: String? = null

    /** Si no es null, el próximo PATCH de TUS guarda sólo esos bytes y corta la conexión. */
    @Volatile var cortarSubidaTras: Long? = null

    /** Vence ya todos los access tokens emitidos: la siguiente llamada con ellos da 401. */
    fun vencerTokens() = synchronized(this) { accesos.values.forEach { it.venceMs = 0 } }

    /** La organización sale del alcance del usuario (como si le quitaran el acceso en la web). */
    fun retirarOrg(orgId: String) = synchronized(this) { poner(Entidades.ALCANCE, orgId, null) }

    /** La organización vuelve al alcance con su fila de la semilla. */
    fun devolverOrg(orgId: String) = synchronized(this) {
        alcanceSemilla.first { it.texto("org_id") == orgId }.let { poner(Entidades.ALCANCE, orgId, it) }
    }

    fun detener() = http.stop(0)

    // ---- datos ---------------------------------------------------------------

    /** Una fila (o su lápida, con `fila` null) y el número de cambio que la tocó por última vez. */
    private class Registro(val fila: JsonObject?, val org: String?, val seq: Long)

    private val datos = linkedMapOf<String, LinkedHashMap<String, Registro>>()
    private var seq = 0L
    private val usuario = semilla["usuario"]!!.jsonObject
    private val usuarioId = usuario.texto("id")!!
    private val alcanceSemilla = (semilla["datos"]!!.jsonObject[Entidades.ALCANCE] as JsonArray).map { it.jsonObject }

    /** Comandos aplicados por client_uuid: el comando y el `server` con que se contestó. */
    private class Aplicado(val comando: JsonObject, val server: JsonElement)
    private val aplicados = HashMap<String, Aplicado>()

    init {
        for ((entidad, filas) in semilla["datos"]!!.jsonObject) {
            for (f in filas as JsonArray) poner(entidad, idDe(entidad, f.jsonObject), f.jsonObject)
        }
    }

    private fun poner(entidad: String, id: String, fila: JsonObject?) {
        val tabla = datos.getOrPut(entidad) { linkedMapOf() }
        tabla[id] = Registro(fila, fila?.texto("org_id") ?: tabla[id]?.org, ++seq)
    }

    private fun fila(entidad: String, id: String?): JsonObject? = id?.let { datos[entidad]?.get(it)?.fila }

    /** Las filas de alcance vivas del usuario, por org. */
    private fun alcance(): Map<String, JsonObject> =
        datos[Entidades.ALCANCE].orEmpty().mapNotNull { (id, r) -> r.fila?.let { id to it } }.toMap()

    // ---- HTTP ----------------------------------------------------------------

    private class ErrorHttp(val estado: Int, val cuerpo: String? = null, val cabeceras: Map<String, String> = emptyMap()) :
        Exception(cuerpo)

    private fun arrancar(puerto: Int) {
        http = HttpServer.create(InetSocketAddress("127.0.0.1", puerto), 0)
        http.createContext("/") { x ->
            try {
                synchronized(this) { atender(x) }
            } catch (e: ErrorHttp) {
                responder(x, e.estado, e.cuerpo, e.cabeceras)
            } catch (e: Exception) {
                responder(x, 500, postgrest(e.toString(), null))
            }
        }
        http.start()
    }

    private fun atender(x: HttpExchange) {
        val ruta = x.requestURI.path
        val q = parametros(x.requestURI.rawQuery)
        when {
            x.requestMethod == "POST" && ruta == "/rest/v1/rpc/sync_push" ->
                responder(x, 200, push(cuerpoJson(x), usuarioDe(x)).toString())
            x.requestMethod == "POST" && ruta == "/rest/v1/rpc/sync_pull" ->
                responder(x, 200, pull(cuerpoJson(x), usuarioDe(x)).toString())
            x.requestMethod == "GET" && ruta == "/oauth/authorize" -> autorizar(x, q)
            x.requestMethod == "GET" && ruta == "/logout" ->
                responder(x, 302, cabeceras = mapOf("Location" to (q["return_to"] ?: throw ErrorHttp(400, "{\"error\":\"invalid_request\"}"))))
            x.requestMethod == "POST" && ruta == "/functions/v1/sso-callback" -> responder(x, 200, canjear(cuerpoJson(x)).toString())
            x.requestMethod == "POST" && ruta == "/auth/v1/token" -> responder(x, 200, refrescar(q["grant_type"], cuerpoJson(x)).toString())
            x.requestMethod == "POST" && ruta == "/auth/v1/logout" -> {
                sesionesCerradas += accesoDe(x).sesion
                responder(x, 204)
            }
            x.requestMethod == "GET" && ruta == RUTA_MANIFIESTO ->
                manifiesto?.let { responder(x, 200, it) } ?: responder(x, 404, "{\"error\":\"sin manifiesto\"}")
            ruta == RUTA_TUS || ruta.startsWith("$RUTA_TUS/") -> tus(x, ruta.removePrefix(RUTA_TUS).trimStart('/'))
            x.requestMethod == "GET" && ruta.startsWith(RUTA_INFO) -> infoDeObjeto(x, ruta.removePrefix(RUTA_INFO))
            else -> responder(x, 404, postgrest("no existe $ruta", null))
        }
    }

    private fun responder(x: HttpExchange, estado: Int, cuerpo: String? = null, cabeceras: Map<String, String> = emptyMap()) {
        cabeceras.forEach { (k, v) -> x.responseHeaders.set(k, v) }
        val bytes = cuerpo?.encodeToByteArray()?.takeIf { x.requestMethod != "HEAD" && estado != 204 }
        if (bytes != null) x.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        x.sendResponseHeaders(estado, bytes?.size?.toLong() ?: -1)
        bytes?.let { x.responseBody.write(it) }
        x.close()
    }

    private fun cuerpoJson(x: HttpExchange): JsonObject =
        runCatching { Json.parseToJsonElement(x.requestBody.readBytes().decodeToString()).jsonObject }.getOrNull()
            ?: throw ErrorHttp(400, postgrest("el cuerpo no es un objeto JSON", null))

    private fun parametros(crudo: String?): Map<String, String> =
        crudo.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }

    /** Error al estilo de Postgrest; [pista] es lo que lee el cliente (`hint`). */
    private fun postgrest(mensaje: String, pista: String?) = buildJsonObject {
        put("code", "P0001"); put("message", mensaje); put("details", JsonNull); put("hint", pista)
    }.toString()

    // ---- sesión: IdP, canje y GoTrue -----------------------------------------

    private class Codigo(val reto: String, val redirectUri: String)
    private class Acceso(val usuario: String, val sesion: String, var venceMs: Long)
    private class Refresco(val usuario: String, val sesion: String, var usado: Boolean = false)

    private val codigos = HashMap<String, Codigo>()
    private val accesos = HashMap<String, Acceso>()
    private val refrescos = HashMap<String, Refresco>()
    private val sesionesCerradas = HashSet<String>()
    private val azar = SecureRandom()

    private fun aleatorio(n: Int) = b64url(ByteArray(n).also(azar::nextBytes))

    /** El IdP: sin pantalla de entrada, el único usuario de la semilla entra y vuelve con un código. */
    private fun autorizar(x: HttpExchange, q: Map<String, String>) {
        val redirect = q["redirect_uri"] ?: throw ErrorHttp(400, "{\"error\":\"invalid_request\"}")
        val reto = q["code_challenge"]
        val vuelta = if (reto.isNullOrBlank() || q["code_challenge_method"] != "S256") {
            mapOf("error" to "invalid_request", "state" to q["state"])
        } else {
            val code = aleatorio(24)
            codigos[code] = Codigo(reto, redirect)
            mapOf("code" to code, "state" to q["state"])
        }
        val query = vuelta.mapNotNull { (k, v) -> v?.let { "$k=${URLEncoder.encode(it, "UTF-8")}" } }.joinToString("&")
        responder(x, 302, cabeceras = mapOf("Location" to redirect + (if ('?' in redirect) "&" else "?") + query))
    }

    private fun errorCanje(codigo: String, detalle: String? = null): Nothing = throw ErrorHttp(
        400, buildJsonObject { put("error", codigo); detalle?.let { put("detail", buildJsonObject { put("error", it) }) } }.toString(),
    )

    /** `sso-callback`: el código se usa una vez, y el verificador tiene que dar el reto S256. */
    private fun canjear(c: JsonObject): JsonObject {
        val code = c.texto("code"); val verifier = c.texto("code_verifier")
        val redirect = c.texto("redirect_uri"); val dispositivo = c.texto("device_id")
        if (code == null || verifier == null || redirect == null || dispositivo == null) errorCanje("invalid_request")
        val emitido = codigos.remove(code) ?: errorCanje("sso_exchange_failed", "invalid_grant")
        if (emitido.redirectUri != redirect) errorCanje("native_redirect_uri_mismatch")
        val reto = b64url(MessageDigest.getInstance("SHA-256").digest(verifier.encodeToByteArray()))
        if (reto != emitido.reto) errorCanje("invalid_code_verifier")
        if (!UUID_MINUSCULAS.matches(dispositivo)) errorCanje("invalid_device_id")
        val orgs = alcance().values.toList()
        return JsonObject(
            emitir(usuarioId, UUID.randomUUID().toString()) + mapOf(
                "user" to usuario,
                "organizations" to JsonArray(orgs.map { a ->
                    buildJsonObject {
                        put("org_id", a.texto("org_id")); put("name", a.texto("org_name")); put("roles", a["roles"] ?: JsonArray(emptyList()))
                    }
                }),
                "active_org_id" to JsonPrimitive(orgs.firstOrNull()?.texto("org_id")),
            ),
        )
    }

    private fun emitir(usuario: String, sesion: String): JsonObject {
        val ahora = System.currentTimeMillis()
        val vence = ahora + vidaTokenSeg * 1000
        val carga = buildJsonObject {
            put("sub", usuario); put("session_id", sesion); put("role", "authenticated")
            put("iat", ahora / 1000); put("exp", vence / 1000); put("jti", aleatorio(8))
        }
        val sinFirma = b64url("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".encodeToByteArray()) + "." + b64url(carga.toString().encodeToByteArray())
        // The third JWT segment is random bytes, not the HS256 signature over header and payload
        // that the header claims, while GoTrue signs its access tokens. This token works only
        // because `accesoDe` finds it as a key in `accesos`.
        val acceso = "$sinFirma.${aleatorio(32)}"
        val refresco = aleatorio(24)
        accesos[acceso] = Acceso(usuario, sesion, vence)
        refrescos[refresco] = Refresco(usuario, sesion)
        return buildJsonObject {
            put("access_token", acceso); put("token_type", "bearer"); put("expires_in", vidaTokenSeg)
            put("expires_at", vence / 1000); put("refresh_token", refresco)
        }
    }

    private fun errorGoTrue(codigo: String, mensaje: String): Nothing = throw ErrorHttp(
        400, buildJsonObject { put("code", 400); put("error_code", codigo); put("msg", mensaje) }.toString(),
    )

    /** Refresco de GoTrue: el token se rota; uno ya usado, desconocido o de una sesión cerrada no sirve. */
    private fun refrescar(grant: String?, c: JsonObject): JsonObject {
        if (grant != "refresh_token") errorGoTrue("validation_failed", "Unsupported grant type")
        val r = refrescos[c.texto("refresh_token")] ?: errorGoTrue("refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found")
        if (r.sesion in sesionesCerradas) errorGoTrue("session_not_found", "Session from session_id claim in JWT does not exist")
        // A refresh token is refused on any second use, however soon it comes, while GoTrue still
        // accepts a reused refresh token within a short reuse interval.
        if (r.usado) errorGoTrue("refresh_token_already_used", "Invalid Refresh Token: Already Used")
        r.usado = true
        return JsonObject(emitir(r.usuario, r.sesion) + ("user" to usuario))
    }

    private fun accesoDe(x: HttpExchange): Acceso {
        val token = x.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        // A token passes only if it is found in the in-memory `accesos` map with an unexpired
        // `venceMs` and an open session. No signature or `exp` claim is checked, while PostgREST
        // verifies the JWT itself. A missing token also gets this 401, where PostgREST would run
        // the request as its anonymous role.
        return accesos[token]?.takeIf { it.venceMs > System.currentTimeMillis() && it.sesion !in sesionesCerradas }
            ?: throw ErrorHttp(401, "{\"code\":\"PGRST301\",\"message\":\"JWT expired\",\"details\":null,\"hint\":null}")
    }

    private fun usuarioDe(x: HttpExchange) = accesoDe(x).usuario

    // ---- sync_push -----------------------------------------------------------

    private class Rechazo(val motivo: String, val server: JsonElement? = null) : Exception(motivo)

    private fun push(c: JsonObject, usuario: String): JsonObject {
        val dispositivo = (c["p_device"] as? JsonObject)?.texto("device_id")
            ?: throw ErrorHttp(400, postgrest("p_device sin device_id", "dispositivo_invalido"))
        val comandos = c["p_commands"] as? JsonArray ?: throw ErrorHttp(400, postgrest("p_commands no es una lista", "lote_invalido"))
        val resultados = comandos.map { e ->
            val cmd = e as? JsonObject
            val uuid = cmd?.texto("client_uuid")
            val previo = uuid?.let(aplicados::get)
            try {
                when {
                    cmd == null || uuid == null -> throw Rechazo(Motivos.COMANDO_INVALIDO)
                    previo != null && previo.comando.texto("kind") != cmd.texto("kind") -> throw Rechazo(Motivos.CLIENT_UUID_EN_USO)
                    previo != null -> resultado(uuid, Estados.DUPLICADO, null, previo.server)
                    else -> aplicar(cmd, uuid, usuario, dispositivo).let { server ->
                        aplicados[uuid] = Aplicado(cmd, server)
                        resultado(uuid, Estados.APLICADO, null, server)
                    }
                }
            } catch (r: Rechazo) {
                resultado(uuid, Estados.RECHAZADO, r.motivo, r.server)
            }
        }
        return buildJsonObject { put("results", JsonArray(resultados)); put("server_time", ahora()) }
    }

    private fun resultado(uuid: String?, estado: String, motivo: String?, server: JsonElement?) = buildJsonObject {
        put("client_uuid", uuid); put("status", estado); put("reason", motivo); put("server", server ?: JsonNull)
    }

    /** Aplica un comando sobre los datos y devuelve su `server`; un [Rechazo] si rompe una regla. */
    private fun aplicar(c: JsonObject, uuid: String, usuario: String, dispositivo: String): JsonElement {
        val kind = c.texto("kind")
        if (kind !in KINDS) throw Rechazo(Motivos.KIND_DESCONOCIDO)
        if ((c["schema_version"] as? JsonPrimitive)?.intOrNull != 1) throw Rechazo(Motivos.VERSION_NO_SOPORTADA)
        val org = c.texto("org_id") ?: throw Rechazo(Motivos.COMANDO_INVALIDO)
        val alcance = alcance()[org] ?: throw Rechazo(Motivos.ORG_FUERA_DE_ALCANCE)
        if ((alcance["solo_lectura"] as? JsonPrimitive)?.contentOrNull == "true") throw Rechazo(Motivos.ORG_SOLO_LECTURA)
        val p = c["payload"] as? JsonObject ?: throw Rechazo(Motivos.PAYLOAD_INVALIDO)
        return when (kind) {
            Kinds.TAREA_ESTADO -> moverTarea(p, org, alcance)
            Kinds.APLICACION_REGISTRAR -> registrarAplicacion(p, uuid, org)
            Kinds.LABOR_REGISTRAR -> buildJsonObject { put("id", uuid); put("orchard_id", huerta(p.texto("orchard_id"), org).texto("id")) }
            Kinds.LECTURA_REGISTRAR -> {
                huerta(p.texto("orchard_id"), org)
                p.texto("visit_id")?.let { if (fila(Entidades.VISITAS, it)?.texto("org_id") != org) throw Rechazo(Motivos.REFERENCIA_INVALIDA) }
                buildJsonObject { put("id", (p["session"] as? JsonObject)?.texto("id") ?: uuid) }
            }
            else -> visita(kind!!, uuid, p, org, usuario, dispositivo)
        }
    }

    /** La huerta del comando, que tiene que ser de la org y estar en el alcance. */
    private fun huerta(id: String?, org: String): JsonObject {
        val h = fila(Entidades.HUERTAS, id)?.takeIf { it.texto("org_id") == org } ?: throw Rechazo(Motivos.NO_ENCONTRADO)
        if (id !in textos(alcance()[org]?.get("huertas"))) throw Rechazo(Motivos.HUERTA_FUERA_DE_ALCANCE)
        return h
    }

    /** `tarea.estado` con las mismas transiciones que la app (dominio/reglas). */
    private fun moverTarea(p: JsonObject, org: String, alcance: JsonObject): JsonElement {
        val id = p.texto("task_id")
        val t = fila(Entidades.TAREAS, id)?.takeIf { it.texto("org_id") == org } ?: throw Rechazo(Motivos.NO_ENCONTRADO)
        val nuevo = p.texto("estado")?.let(EstadoTarea::de) ?: throw Rechazo(Motivos.PAYLOAD_INVALIDO)
        val actual = EstadoTarea.de(t.texto("estado")!!)!!
        val anterior = p.texto("estado_anterior")
        if (anterior != null && anterior != actual.clave) {
            throw Rechazo(Motivos.ESTADO_CAMBIO, buildJsonObject {
                put("task_id", id); put("estado_actual", actual.clave); put("updated_at", t.texto("updated_at"))
                put("verificada", t.texto("verificada_at") != null)
            })
        }
        if (!TransicionesTarea.esValida(actual, nuevo)) throw Rechazo(Motivos.TRANSICION_INVALIDA)
        val motivo = p.texto("motivo")?.takeIf { it.isNotBlank() }
        if (motivo == null && (nuevo == EstadoTarea.NO_PUDE || nuevo == EstadoTarea.CANCELADA)) throw Rechazo(Motivos.MOTIVO_REQUERIDO)
        val asesor = ROL_ASESOR in textos(alcance["roles"]) || ROL_ASESOR in textos(alcance["roles_asesora"])
        if (nuevo == EstadoTarea.CANCELADA && !asesor) throw Rechazo(Motivos.SIN_PERMISO)
        val en = ahora()
        val realizada = if (nuevo == EstadoTarea.HECHA) p.texto("fecha_realizada") ?: t.texto("fecha_realizada") ?: en.take(10) else null
        poner(Entidades.TAREAS, id!!, t.con("estado" to nuevo.clave, "motivo" to motivo, "fecha_realizada" to realizada, "updated_at" to en))
        return buildJsonObject { put("task_id", id); put("estado", nuevo.clave); put("updated_at", en) }
    }

    /** `aplicacion.registrar`: queda como fila de `aplicaciones` con el client_uuid por id. */
    private fun registrarAplicacion(p: JsonObject, uuid: String, org: String): JsonElement {
        val h = huerta(p.texto("orchard_id"), org)
        val fecha = p.texto("fecha_aplicacion")?.let { runCatching { LocalDate.parse(it.take(10)) }.getOrNull() }
            ?: throw Rechazo(Motivos.PAYLOAD_INVALIDO)
        val phi = (p["phi_dias"] as? JsonPrimitive)?.intOrNull?.takeIf { it in 0..365 } ?: throw Rechazo(Motivos.PAYLOAD_INVALIDO)
        p.texto("product_id")?.let { if (fila("insumos", it)?.texto("org_id") != org) throw Rechazo(Motivos.REFERENCIA_INVALIDA) }
        val segura = fecha.plusDays(phi.toLong()).toString()
        val campos = listOf("product_id", "ingredientes_activos", "dosis", "unidad_dosis", "objetivo", "mercados")
        poner(Entidades.APLICACIONES, uuid, JsonObject(
            campos.associateWith { p[it] ?: JsonNull } + mapOf(
                "id" to JsonPrimitive(uuid), "org_id" to JsonPrimitive(org), "orchard_id" to h["id"]!!,
                "fecha_aplicacion" to JsonPrimitive(fecha.toString()), "phi_dias" to JsonPrimitive(phi),
                "fecha_segura_cosecha" to JsonPrimitive(segura),
            ),
        ))
        return buildJsonObject { put("fecha_segura_cosecha", segura); put("phi_dias", phi) }
    }

    /**
     * Los comandos de visita. La visita la tiene un teléfono (`toma`) mientras es borrador; sólo
     * ese teléfono, con ese usuario, la edita, la completa o la suelta. El `server` es lo que el
     * servidor tiene de ella: `{borrador, evidencias, fotos}`.
     */
    private fun visita(kind: String, uuid: String, p: JsonObject, org: String, usuario: String, dispositivo: String): JsonElement {
        val en = ahora()
        val toma = buildJsonObject {
            put("device_id", dispositivo); put("por", usuario); put("por_nombre", this@ServidorDePrueba.usuario.texto("full_name")); put("desde", en)
        }
        val fotos = p["fotos"] as? JsonArray
        fotos?.forEachIndexed { i, f ->
            val o = f as? JsonObject
            if (o?.texto("sha256")?.matches(HUELLA) != true) {
                throw Rechazo(Motivos.REGLA_VIOLADA, buildJsonObject { put("campo", "fotos[$i].sha256"); put("ruta", o?.texto("ruta")) })
            }
        }
        val cambios = listOfNotNull(
            p["borrador"]?.let { "borrador" to it },
            (p["evidencias"] ?: p["evidence_paths"])?.let { "evidence_paths" to it },
            fotos?.let { "fotos" to it },
            "updated_at" to JsonPrimitive(en),
        ).toTypedArray()
        val v: JsonObject
        if (kind == Kinds.VISITA_CREAR) {
            val id = p.texto("visit_id") ?: uuid
            if (fila(Entidades.VISITAS, id) != null) throw Rechazo(Motivos.CLIENT_UUID_EN_USO)
            val h = huerta(p.texto("orchard_id"), org)
            v = buildJsonObject {
                put("id", id); put("org_id", org); put("orchard_id", h.texto("id")); put("visit_type", p.texto("visit_type") ?: p.texto("tipo"))
                put("status", "draft"); put("started_at", en); put("objetivo", p.texto("objetivo")); put("crop_snapshot", h.texto("crop"))
                put("evidence_paths", JsonArray(emptyList())); put("hallazgos", JsonArray(emptyList())); put("toma", toma)
            }.con(*cambios)
        } else {
            val id = p.texto("visit_id") ?: throw Rechazo(Motivos.PAYLOAD_INVALIDO)
            val actual = fila(Entidades.VISITAS, id)?.takeIf { it.texto("org_id") == org } ?: throw Rechazo(Motivos.NO_ENCONTRADO)
            if (actual.texto("status") != "draft") throw Rechazo(Motivos.VISITA_NO_EDITABLE)
            val tenida = actual["toma"] as? JsonObject
            val deOtro = tenida != null && (tenida.texto("device_id") != dispositivo || tenida.texto("por") !in listOf(null, usuario))
            if (deOtro) throw Rechazo(Motivos.VISITA_TOMADA_POR_OTRO)
            if (tenida == null && kind != Kinds.VISITA_TOMAR) throw Rechazo(Motivos.VISITA_NO_TOMADA)
            v = when (kind) {
                Kinds.VISITA_TOMAR -> actual.con("toma" to toma, "updated_at" to JsonPrimitive(en))
                Kinds.VISITA_SOLTAR -> actual.con(*cambios).con("toma" to JsonNull)
                Kinds.VISITA_COMPLETAR -> completar(actual.con(*cambios), en)
                else -> actual.con(*cambios)
            }
        }
        poner(Entidades.VISITAS, v.texto("id")!!, v)
        return buildJsonObject {
            put("borrador", v["borrador"] ?: JsonNull); put("evidencias", v["evidence_paths"] ?: JsonArray(emptyList()))
            put("fotos", v["fotos"] ?: JsonArray(emptyList()))
        }
    }

    /** Cierra la visita: sus hallazgos y su resumen salen del borrador, y sus tareas pasan a `tareas`. */
    private fun completar(v: JsonObject, en: String): JsonObject {
        val b = v["borrador"] as? JsonObject ?: JsonObject(emptyMap())
        val hallazgos = (b["hallazgos"] as? JsonArray).orEmpty().filterIsInstance<JsonObject>().map { h ->
            buildJsonObject {
                put("id", h.texto("client_uuid")); put("categoria", h.texto("categoria")); put("severidad", h.texto("severidad"))
                put("descripcion", h.texto("descripcion")); put("suspected_agent", h.texto("suspectedAgent"))
                put("certainty", h.texto("certeza")); put("geo", h["ubicacion"] ?: JsonNull); put("evidence_paths", h["evidencias"] ?: JsonNull)
            }
        }
        for (t in (b["tareas"] as? JsonArray).orEmpty().filterIsInstance<JsonObject>()) {
            val id = t.texto("client_uuid") ?: continue
            poner(Entidades.TAREAS, id, buildJsonObject {
                put("id", id); put("org_id", v.texto("org_id")); put("orchard_id", v.texto("orchard_id")); put("visit_id", v.texto("id"))
                put("titulo", t.texto("titulo")); put("detalle", t.texto("detalle")); put("categoria", t.texto("categoria"))
                put("fecha_sugerida", t.texto("fechaSugerida")); put("estado", EstadoTarea.PENDIENTE.clave)
                put("created_at", en); put("updated_at", en)
            })
        }
        return v.con(
            "status" to JsonPrimitive("completed"), "performed_at" to JsonPrimitive(en), "hallazgos" to JsonArray(hallazgos),
            "objetivo" to (b["objetivo"] ?: v["objetivo"]), "resumen" to b["resumen"],
            "phenological_stage" to (b.texto("etapaFenologica")?.takeIf { it.isNotBlank() } ?: v.texto("phenological_stage")),
            "toma" to JsonNull,
        )
    }

    // ---- sync_pull -----------------------------------------------------------

    /** Lo que va entero en una página: una fila suelta, o una instantánea completa. */
    private class Unidad(val seq: Long, val entidad: String, val filas: Map<String, Registro>)

    /**
     * Cambios y lápidas posteriores al cursor (`{"v": n}`, el número del último cambio entregado),
     * en orden de cambio. Una instantánea va entera, y vuelve completa cuando cualquiera de sus
     * filas cambia.
     */
    private fun pull(c: JsonObject, usuario: String): JsonObject {
        val desde = when (val cursor = c["p_cursor"]) {
            null, JsonNull -> 0L
            else -> ((cursor as? JsonObject)?.get("v") as? JsonPrimitive)?.longOrNull?.takeIf { it in 0..seq }
                ?: throw ErrorHttp(400, postgrest("cursor inválido", "cursor_invalido"))
        }
        val limite = (c["p_limit"] as? JsonPrimitive)?.intOrNull?.coerceIn(1, 1000) ?: 500
        val orgs = alcance().keys
        fun visible(r: Registro) = r.org == null || r.org in orgs
        val unidades = datos.flatMap { (entidad, tabla) ->
            if (entidad in Entidades.INSTANTANEAS) {
                listOf(Unidad(tabla.values.maxOf { it.seq }, entidad, tabla.filterValues { it.fila != null && visible(it) }))
            } else {
                tabla.filterValues(::visible).map { (id, r) -> Unidad(r.seq, entidad, mapOf(id to r)) }
            }
        }.filter { it.seq > desde }.sortedBy { it.seq }
        val pagina = mutableListOf<Unidad>()
        var filas = 0
        for (u in unidades) {
            if (pagina.isNotEmpty() && filas + u.filas.size > limite) break
            pagina += u
            filas += u.filas.size
        }
        val cambios = linkedMapOf<String, MutableList<JsonElement>>()
        val lapidas = linkedMapOf<String, MutableList<JsonElement>>()
        for (u in pagina) {
            if (u.entidad in Entidades.INSTANTANEAS) cambios.getOrPut(u.entidad) { mutableListOf() }
            for ((id, r) in u.filas) {
                if (r.fila != null) cambios.getOrPut(u.entidad) { mutableListOf() } += r.fila
                else lapidas.getOrPut(u.entidad) { mutableListOf() } += JsonPrimitive(id)
            }
        }
        return buildJsonObject {
            put("changes", JsonObject(cambios.mapValues { JsonArray(it.value) }))
            put("tombstones", JsonObject(lapidas.mapValues { JsonArray(it.value) }))
            put("cursor", buildJsonObject { put("v", pagina.lastOrNull()?.seq ?: desde) })
            put("has_more", pagina.size < unidades.size)
            put("server_time", ahora())
        }
    }

    // ---- Storage: TUS y info de objeto -------------------------------------

    private class Subida(val bucket: String, val nombre: String, val tipo: String?, val largo: Long, val metadatos: JsonElement) {
        val bytes = ByteArrayOutputStream()
    }
    private class Objeto(val bytes: ByteArray, val tipo: String?, val metadatos: JsonElement, val creado: String)

    private val subidas = HashMap<String, Subida>()
    private val objetos = HashMap<String, Objeto>()

    private fun tus(x: HttpExchange, id: String) {
        if (x.requestHeaders.getFirst("Tus-Resumable") != "1.0.0") throw ErrorHttp(412, "{\"error\":\"Tus-Resumable 1.0.0\"}")
        val usuario = usuarioDe(x)
        val comunes = mapOf("Tus-Resumable" to "1.0.0")
        if (x.requestMethod == "POST" && id.isEmpty()) {
            val largo = x.requestHeaders.getFirst("Upload-Length")?.toLongOrNull()?.takeIf { it >= 0 }
                ?: throw ErrorHttp(400, "{\"error\":\"Upload-Length\"}")
            val meta = x.requestHeaders.getFirst("Upload-Metadata").orEmpty().split(',').filter { it.isNotBlank() }.associate {
                it.trim().substringBefore(' ') to Base64.getDecoder().decode(it.trim().substringAfter(' ', "")).decodeToString()
            }
            val bucket = meta["bucketName"]; val nombre = meta["objectName"]
            if (bucket == null || nombre == null) throw ErrorHttp(400, "{\"error\":\"bucketName y objectName\"}")
            // La carpeta de primer nivel es la organización: sólo las del alcance del usuario.
            if (usuario != usuarioId || nombre.substringBefore('/') !in alcance().keys) {
                throw ErrorHttp(403, "{\"statusCode\":\"403\",\"error\":\"Unauthorized\",\"message\":\"row-level security\"}")
            }
            val metadatos = meta["metadata"]?.let { runCatching { Json.parseToJsonElement(it) }.getOrNull() } ?: JsonObject(emptyMap())
            val nuevo = UUID.randomUUID().toString()
            subidas[nuevo] = Subida(bucket, nombre, meta["contentType"], largo, metadatos)
            return responder(x, 201, cabeceras = comunes + ("Location" to "$urlBase$RUTA_TUS/$nuevo"))
        }
        val s = subidas[id] ?: throw ErrorHttp(404, "{\"error\":\"subida desconocida\"}", comunes)
        when (x.requestMethod) {
            "HEAD" -> responder(x, 200, cabeceras = comunes + mapOf(
                "Upload-Offset" to s.bytes.size().toString(), "Upload-Length" to s.largo.toString(), "Cache-Control" to "no-store",
            ))
            "PATCH" -> {
                if (x.requestHeaders.getFirst("Content-Type") != "application/offset+octet-stream") throw ErrorHttp(415, null, comunes)
                val desde = x.requestHeaders.getFirst("Upload-Offset")?.toLongOrNull()
                    ?: throw ErrorHttp(400, "{\"error\":\"Upload-Offset\"}", comunes)
                if (desde != s.bytes.size().toLong()) throw ErrorHttp(409, "{\"error\":\"Upload-Offset distinto\"}", comunes)
                val cuerpo = x.requestBody.readBytes()
                if (desde + cuerpo.size > s.largo) throw ErrorHttp(400, "{\"error\":\"pasa de Upload-Length\"}", comunes)
                val corte = cortarSubidaTras
                if (corte != null) {
                    // Corte de red a media subida: lo recibido hasta ahí queda, y no hay respuesta.
                    cortarSubidaTras = null
                    s.bytes.write(cuerpo, 0, minOf(corte, cuerpo.size.toLong()).toInt())
                    return x.close()
                }
                s.bytes.write(cuerpo)
                if (s.bytes.size().toLong() == s.largo) {
                    // A finished upload is stored under `bucket/name` even when an object is
                    // already there, and it replaces that object without any `x-upsert` header.
                    // Supabase Storage refuses such an upload unless upsert is requested.
                    objetos["${s.bucket}/${s.nombre}"] = Objeto(s.bytes.toByteArray(), s.tipo, s.metadatos, ahora())
                }
                responder(x, 204, cabeceras = comunes + ("Upload-Offset" to s.bytes.size().toString()))
            }
            else -> throw ErrorHttp(405, null, comunes)
        }
    }

    /** Info del objeto: su tamaño y los metadatos con que se subió (ahí viene su `sha256`). */
    private fun infoDeObjeto(x: HttpExchange, clave: String) {
        usuarioDe(x)
        val o = objetos[clave] ?: throw ErrorHttp(404, "{\"statusCode\":\"404\",\"error\":\"not_found\",\"message\":\"Object not found\"}")
        responder(x, 200, buildJsonObject {
            put("name", clave.substringAfter('/')); put("bucket_id", clave.substringBefore('/')); put("size", o.bytes.size)
            put("content_type", o.tipo); put("metadata", o.metadatos); put("created_at", o.creado)
        }.toString())
    }

    companion object {
        const val RUTA_MANIFIESTO = "/descargas/acoply.json"
        private const val RUTA_TUS = "/storage/v1/upload/resumable"
        private const val RUTA_INFO = "/storage/v1/object/info/"
        private const val ROL_ASESOR = "Asesor Técnico"
        private val KINDS = setOf(
            Kinds.TAREA_ESTADO, Kinds.LABOR_REGISTRAR, Kinds.APLICACION_REGISTRAR, Kinds.LECTURA_REGISTRAR, Kinds.VISITA_CREAR,
            Kinds.VISITA_COMPLETAR, Kinds.VISITA_BORRADOR, Kinds.VISITA_TOMAR, Kinds.VISITA_SOLTAR,
        )
        private val UUID_MINUSCULAS = Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")
        private val HUELLA = Regex("^[0-9a-fA-F]{64}$")

        /** Arranca en 127.0.0.1:[puerto] (0 = uno libre) con los datos de [semilla]. */
        fun iniciar(puerto: Int = 0, semilla: File = semillaPorOmision()): ServidorDePrueba =
            ServidorDePrueba(Json.parseToJsonElement(semilla.readText()).jsonObject).also { it.arrancar(puerto) }

        /** `stubs/servidor/semilla.json`, buscada desde la carpeta de trabajo hacia arriba. */
        fun semillaPorOmision(): File =
            generateSequence(File(System.getProperty("user.dir")).absoluteFile) { it.parentFile }
                .map { File(it, "stubs/servidor/semilla.json") }.firstOrNull { it.isFile }
                ?: error("no encuentro stubs/servidor/semilla.json")

        private fun idDe(entidad: String, f: JsonObject): String =
            f.texto("id") ?: when (entidad) {
                Entidades.ALCANCE -> f.texto("org_id")
                Entidades.TIPOS_LABOR -> f.texto("tipo")
                else -> null
            } ?: f.toString()

        private fun ahora() = Instant.now().truncatedTo(ChronoUnit.MILLIS).toString()
        private fun b64url(b: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(b)
        private fun JsonObject.texto(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull
        private fun textos(e: JsonElement?) = (e as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull }

        private fun JsonObject.con(vararg pares: Pair<String, Any?>) = JsonObject(this + pares.map { (k, v) ->
            k to when (v) {
                null -> JsonNull
                is JsonElement -> v
                else -> JsonPrimitive(v.toString())
            }
        })
    }
}

/** Arranca el servidor en el puerto del primer argumento (0 o nada = uno libre) e imprime su URL base. */
fun main(args: Array<String>) {
    val servidor = ServidorDePrueba.iniciar(
        args.getOrNull(0)?.toInt() ?: 0,
        args.getOrNull(1)?.let(::File) ?: ServidorDePrueba.semillaPorOmision(),
    )
    println(servidor.urlBase)
}
