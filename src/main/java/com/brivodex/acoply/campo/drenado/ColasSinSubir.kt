package com.brivodex.acoply.campo.drenado

import com.brivodex.acoply.Origenes
import java.security.SecureRandom
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import kotlin.math.floor

/**
 * Cuenta las colas de trabajo del campo que la web guarda en su
 * IndexedDB, no en la cola nativa, y arma los scripts que la página
 * evalúa para contarlas y para pedir que se suban.
 *
 * Objeto puro (sin Android): se puede testear en la JVM.
 */
object ColasSinSubir {

    /** Una base del IndexedDB de la web y los almacenes que se cuentan. */
    data class Base(val nombre: String, val almacenes: List<String>)

    /** Origen desde el que se aceptan informes del puente. */
    const val ORIGEN_DEL_INFORME = "https://${Origenes.HOST_APP}"

    /** Nombre del objeto JavaScript por el que la página manda sus informes. */
    const val CANAL = "AcoplyPendientes"

    /** Las bases que cuenta el script, con sus almacenes. */
    val BASES: List<Base> = listOf(
        Base("origen-campo", listOf("outbox")),
    )

    /**
     * Eventos de la página que piden rehacer la cuenta. Son solo AVISOS:
     * la cifra que se usa viene de leer las bases, no de estos eventos.
     */
    val EVENTOS_DE_CAMBIO: List<String> = listOf("origen-outbox")

    /** Plazo del conteo dentro de la página. */
    const val PLAZO_JS_MS = 10_000

    /** Margen que le damos al informe del puente antes de rendirnos. */
    const val PLAZO_INFORME_MS = 15_000L

    /** Largo máximo del informe JSON que se acepta. */
    const val MAX_INFORME = 8192

    /** Largo máximo del motivo que se conserva de un informe fallido. */
    private const val MAX_MOTIVO = 80

    /** El `kind` de las tareas en el outbox de la web. */
    const val KIND_TAREA = "task_update"

    const val LECTURAS_EN_CERO: Int = 2

    /**
     * ¿El mensaje del puente viene de nuestra página? Marco principal y
     * origen exacto. Un cuerpo de más de [MAX_INFORME] devuelve un
     * INFORME VACÍO (no null): llega a [leerInforme] y sale como
     * "no se pudo contar".
     */
    fun aceptarMensaje(origen: String, esMarcoPrincipal: Boolean, datos: String?): String? {
        // Subframes and any origin other than the exact one are dropped before the body is looked
        // at.
        if (!esMarcoPrincipal) return null
        if (origen != ORIGEN_DEL_INFORME) return null
        if (datos == null) return null
        // An oversized body becomes an empty string rather than null, so it is still reported.
        // Parsing "" fails, and leerInforme returns NoSePudoContar("informe_ilegible"). Null is
        // returned only for messages that must be dropped entirely.
        if (datos.length > MAX_INFORME) return ""
        return datos
    }

    /** Un sello nuevo por cada conteo: ocho bytes al azar en hex. */
    fun nuevaRonda(): String {
        val bytes = ByteArray(8)
        azar.nextBytes(bytes)
        // %02x renders a negative byte as its unsigned value, for example -1 as "ff". The result
        // is therefore always 16 characters and matches FORMA_RONDA.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /** El sello del informe, o null si no tiene FORMA de sello. */
    fun leerRonda(texto: String): String? {
        // kotlinx parse errors are SerializationException, which is an IllegalArgumentException,
        // so malformed text gives null instead of throwing.
        return try {
            val ronda =
                (json.parseToJsonElement(texto) as? JsonObject)?.get("ronda") as? JsonPrimitive
            // The round must be a JSON string of exactly 16 lowercase hex characters. A numeric or
            // null round, including those sent by event-driven counts, gives null.
            ronda?.takeIf { it.isString }?.content?.takeIf { FORMA_RONDA.matches(it) }
        } catch (_: IllegalArgumentException) {
            null
        }
    }

    /**
     * El informe `{ronda, ok, total, porTipo, porRevisar,
     * tareasPorRevisar, tareas, motivo }` del script. TERMINANTE:
     * cualquier campo que no encaje con la forma esperada devuelve
     * [EstadoPendientes.NoSePudoContar], no un conteo posible.
     */
    fun leerInforme(texto: String): EstadoPendientes {
        val raiz = try {
            json.parseToJsonElement(texto) as? JsonObject
        } catch (_: IllegalArgumentException) {
            null
        }
        val obj = raiz ?: return EstadoPendientes.NoSePudoContar("informe_ilegible")
        // ok must be a real JSON boolean. The string "true" and numbers give null, which ends as
        // "informe_ilegible" below. A false value is handled first so that a failure report keeps
        // its motivo.
        val ok = (obj["ok"] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull
        if (ok == false) {
            val motivo = (obj["motivo"] as? JsonPrimitive)?.takeIf { it.isString }?.content
                ?.take(MAX_MOTIVO)?.takeIf { it.isNotBlank() }
            return EstadoPendientes.NoSePudoContar(motivo ?: "sin_motivo")
        }
        if (ok != true) return EstadoPendientes.NoSePudoContar("informe_ilegible")

        val total = enteroNoNegativo(obj["total"])
            ?: return EstadoPendientes.NoSePudoContar("informe_ilegible")
        val porTipoObj = obj["porTipo"] as? JsonObject
            ?: return EstadoPendientes.NoSePudoContar("informe_ilegible")
        val porTipo = mutableMapOf<String, Int>()
        for ((tipo, cantidad) in porTipoObj) {
            val n = enteroNoNegativo(cantidad)
                ?: return EstadoPendientes.NoSePudoContar("informe_ilegible")
            // Zero counts are left out, so porTipo holds only positive entries.
            if (n > 0) porTipo[tipo] = n
        }
        // Zero entries were dropped above, so this compares only positive counts. For example,
        // total 3 with {field_capture: 2, task_update: 1} passes, while {field_capture: 2} is
        // inconsistent.
        if (porTipo.values.sum() != total) {
            return EstadoPendientes.NoSePudoContar("informe_inconsistente")
        }

        // `porRevisar` y `tareasPorRevisar` son opcionales: ausentes
        // cuentan como 0. Presentes pero sin forma de entero, o en
        // contradicción (`porRevisar` sobre el total, `tareasPorRevisar`
        // sobre las revisadas o sobre las tareas contadas), se rinde.
        val porRevisar = if (obj["porRevisar"] != null) {
            enteroNoNegativo(obj["porRevisar"])?.takeIf { it <= total }
                ?: return EstadoPendientes.NoSePudoContar("informe_inconsistente")
        } else {
            0
        }
        val tareasPorRevisar = if (obj["tareasPorRevisar"] != null) {
            // Tasks awaiting review can exceed neither porRevisar nor the task_update count. For
            // example, porRevisar 1 with two task_update entries allows at most 1.
            enteroNoNegativo(obj["tareasPorRevisar"])
                ?.takeIf { it <= porRevisar && it <= (porTipo[KIND_TAREA] ?: 0) }
                ?: return EstadoPendientes.NoSePudoContar("informe_inconsistente")
        } else {
            0
        }
        // El token de tareas solo se conserva con forma válida (entre 8
        // y 200 caracteres de [A-Za-z0-9_-]) y si hay tareas contadas;
        // si no, queda en null.
        val tareas = (obj["tareas"] as? JsonPrimitive)
            ?.takeIf { it.isString }?.contentOrNull
            ?.takeIf { TOKEN_TAREAS.matches(it) && (porTipo[KIND_TAREA] ?: 0) > 0 }

        return EstadoPendientes.Contado(total, porTipo, tareas, porRevisar, tareasPorRevisar)
    }

    /**
     * Un entero NO NEGATIVO que quepa en `Int` dentro del informe, o
     * null. Rechaza strings, números con decimales y valores fuera de
     * rango.
     */
    private fun enteroNoNegativo(v: Any?): Int? {
        // String-typed numbers such as "3" are rejected here, so quoted counts make the report
        // unusable.
        val p = (v as? JsonPrimitive)?.takeIf { !it.isString } ?: return null
        // Exact integers take the long path. Otherwise a whole-valued double is accepted: 3.0 and
        // 1e3 give 3 and 1000, while 2.5, -1 and 3e9 give null.
        p.longOrNull?.let { return if (it in 0L..Int.MAX_VALUE) it.toInt() else null }
        p.doubleOrNull?.let { d ->
            return if (d >= 0 && d <= Int.MAX_VALUE && d == floor(d)) d.toInt()
            else null
        }
        return null
    }

    /** Forma aceptada del token de tareas. */
    private val TOKEN_TAREAS = Regex("""^[A-Za-z0-9_-]{8,200}$""")

    /** Un cero es "camino abierto" solo con el conteo completo. */
    fun esCero(estado: EstadoPendientes): Boolean =
        estado is EstadoPendientes.Contado && estado.total == 0

    /** "1 captura" / "N capturas". */
    fun cuantas(total: Int) = if (total == 1) "1 captura" else "$total capturas"

    /** "X capturas requieren revisión en Acoply (aviso «Revisar»)". */
    fun requierenRevision(n: Int) = if (n == 1) {
        "1 captura requiere revisión en Acoply (aviso «Revisar»)"
    } else {
        "$n capturas requieren revisión en Acoply (aviso «Revisar»)"
    }

    /** El desglose conocido + las que sumen kinds desconocidos. */
    fun desglose(porTipo: Map<String, Int>): String {
        val partes = mutableListOf<String>()
        // Kinds missing from NOMBRES are summed as "otras". This includes the empty kind the
        // script records when a value has no string kind.
        val otras = porTipo.filterValues { it > 0 }.filterKeys { it !in NOMBRES }.values.sum()
        // Parts follow the insertion order of NOMBRES. For example, {task_update: 1,
        // field_capture: 2, x: 1} gives "2 capturas de campo, 1 tarea palomeada y 1 otra".
        for ((tipo, nombres) in NOMBRES) {
            val n = porTipo[tipo] ?: 0
            if (n > 0) partes += "$n " + (if (n == 1) nombres.first else nombres.second)
        }
        if (otras > 0) partes += if (otras == 1) "1 otra" else "$otras otras"
        // With no positive counts the result is the empty string.
        return when (partes.size) {
            0 -> ""
            1 -> partes[0]
            else -> partes.dropLast(1).joinToString(", ") + " y " + partes.last()
        }
    }

    /**
     * Nombre singular / plural de cada `kind` conocido. Los demás no se
     * pierden: [desglose] los cuenta como "otra"/"otras".
     */
    private val NOMBRES = mapOf(
        "field_capture" to ("captura de campo" to "capturas de campo"),
        "evidence_upload" to ("evidencia de visita" to "evidencias de visita"),
        "documento_upload" to ("documento" to "documentos"),
        "visit_draft" to ("borrador de visita" to "borradores de visita"),
        "visit_evidence_attach" to ("foto por anexar a una visita" to "fotos por anexar a visitas"),
        KIND_TAREA to ("tarea palomeada" to "tareas palomeadas"),
    )

    /** Pausa antes de confirmar un resultado. */
    const val PAUSA_CONFIRMACION_MS = 1_000L

    private fun js(s: String): String {
        // Only letters, digits, '-' and '_' pass, so no quote or backslash can reach the
        // single-quoted literal. Any other character throws IllegalArgumentException.
        require(s.all { it.isLetterOrDigit() || it == '-' || it == '_' }) { "nombre inesperado: $s" }
        return "'$s'"
    }

    /**
     * El script que se evalúa en la página. La primera vez instala
     * `window.__acoplyColas.contar(ronda)` y cuenta; después solo le
     * pasa la ronda nueva. Los conteos se hacen de a uno, cada informe
     * lleva su ronda, y los eventos de cambio, `online` y volver a estar
     * visible piden un conteo nuevo. Si el canal no existe no instala
     * nada.
     */
    fun scriptDeConteo(ronda: String): String {
        // The round is checked before it is spliced into the script. Anything other than 16
        // lowercase hex characters throws IllegalArgumentException.
        require(FORMA_RONDA.matches(ronda)) { "ronda inesperada: $ronda" }
        val bases = BASES.joinToString(",", "[", "]") { b ->
            "{n:${js(b.nombre)},a:" + b.almacenes.joinToString(",", "[", "]") { js(it) } + "}"
        }
        val eventos = EVENTOS_DE_CAMBIO.joinToString(",", "[", "]") { js(it) }
        // Counting is serialized in the page. A call made while one is running sets a single rerun
        // flag and keeps only the latest non-null round. Event-driven recounts go through a 250 ms
        // debounce and report round null, which leerRonda turns into null. The in-page timeout
        // (PLAZO_JS_MS, 10 s) stays under PLAZO_INFORME_MS (15 s), so a timed-out count still
        // arrives as ok:false with motivo 'plazo'. The script never creates a missing database:
        // onupgradeneeded aborts the open and resolves null. A database without its store fails
        // with 'falta_almacen'.
        return """
            |(function () {
            |  'use strict';
            |  var RONDA = ${js(ronda)};
            |  if (window.__acoplyColas && typeof window.__acoplyColas.contar === 'function') {
            |    window.__acoplyColas.contar(RONDA);
            |    return 'ya';
            |  }
            |  var canal = window.$CANAL;
            |  if (!canal || typeof canal.postMessage !== 'function') return 'sin_canal';
            |  var BASES = $bases;
            |  var enCurso = false, otraVez = false, rondaSiguiente = null, espera = null;
            |
            |  function informar(o) { try { canal.postMessage(JSON.stringify(o)); } catch (e) {} }
            |
            |  function existe(nombre) {
            |    if (typeof indexedDB.databases !== 'function') return Promise.resolve(null);
            |    return indexedDB.databases().then(function (l) {
            |      for (var i = 0; i < l.length; i++) if (l[i] && l[i].name === nombre) return true;
            |      return false;
            |    }, function () { return null; });
            |  }
            |
            |  function abrir(nombre) {
            |    return new Promise(function (bien, mal) {
            |      var req, nueva = false;
            |      try { req = indexedDB.open(nombre); } catch (e) { mal(e); return; }
            |      req.onupgradeneeded = function () {
            |        nueva = true;
            |        try { req.transaction.abort(); } catch (e) {}
            |      };
            |      req.onsuccess = function () {
            |        var db = req.result;
            |        db.onversionchange = function () { db.close(); };
            |        bien(db);
            |      };
            |      req.onerror = function (ev) {
            |        if (nueva) { if (ev && ev.preventDefault) ev.preventDefault(); bien(null); return; }
            |        mal(req.error || new Error('open'));
            |      };
            |    });
            |  }
            |
            |  function contarAlmacen(db, almacen, acc) {
            |    return new Promise(function (bien, mal) {
            |      if (!db.objectStoreNames.contains(almacen)) { mal(new Error('falta_almacen')); return; }
            |      var tx;
            |      try { tx = db.transaction(almacen, 'readonly'); } catch (e) { mal(e); return; }
            |      var req = tx.objectStore(almacen).openCursor();
            |      req.onsuccess = function () {
            |        var c = req.result;
            |        if (!c) return;
            |        var v = c.value, tipo = v && typeof v.kind === 'string' ? v.kind : '';
            |        var revisar = !!(v && (v.estado === 'por_revisar' || v.porRevisar));
            |        acc.total++;
            |        acc.porTipo[tipo] = (acc.porTipo[tipo] || 0) + 1;
            |        if (revisar) acc.porRevisar++;
            |        if (tipo === '$KIND_TAREA') {
            |          if (revisar) acc.tareasPorRevisar++;
            |          else if (!acc.tareas && v.payload && typeof v.payload.token === 'string') acc.tareas = v.payload.token;
            |        }
            |        c.continue();
            |      };
            |      tx.oncomplete = function () { bien(); };
            |      tx.onabort = function () { mal(tx.error || new Error('tx_abortada')); };
            |    });
            |  }
            |
            |  function contarBase(b, acc) {
            |    return existe(b.n).then(function (hay) {
            |      if (hay === false) return;
            |      return abrir(b.n).then(function (db) {
            |        if (!db) return;
            |        var p = Promise.resolve();
            |        b.a.forEach(function (a) { p = p.then(function () { return contarAlmacen(db, a, acc); }); });
            |        return p.then(function () { db.close(); }, function (e) { db.close(); throw e; });
            |      });
            |    });
            |  }
            |
            |  function contar(ronda) {
            |    if (enCurso) { otraVez = true; if (ronda) rondaSiguiente = ronda; return; }
            |    enCurso = true;
            |    var r = ronda || null;
            |    var acc = { total: 0, porTipo: {}, porRevisar: 0, tareasPorRevisar: 0, tareas: null }, reloj = null;
            |    var trabajo;
            |    if (typeof indexedDB === 'undefined' || !indexedDB) {
            |      trabajo = Promise.reject(new Error('sin_indexeddb'));
            |    } else {
            |      trabajo = Promise.resolve();
            |      BASES.forEach(function (b) { trabajo = trabajo.then(function () { return contarBase(b, acc); }); });
            |    }
            |    var plazo = new Promise(function (_, mal) {
            |      reloj = setTimeout(function () { mal(new Error('plazo')); }, $PLAZO_JS_MS);
            |    });
            |    Promise.race([trabajo, plazo]).then(function () {
            |      informar({ ok: true, total: acc.total, porTipo: acc.porTipo, porRevisar: acc.porRevisar,
            |                 tareasPorRevisar: acc.tareasPorRevisar, tareas: acc.tareas, ronda: r });
            |    }, function (e) {
            |      informar({ ok: false, motivo: String((e && (e.message || e.name)) || e), ronda: r });
            |    }).then(function () {
            |      clearTimeout(reloj);
            |      enCurso = false;
            |      if (otraVez) {
            |        var siguiente = rondaSiguiente;
            |        otraVez = false;
            |        rondaSiguiente = null;
            |        contar(siguiente);
            |      }
            |    });
            |  }
            |
            |  function pedir() { clearTimeout(espera); espera = setTimeout(function () { contar(null); }, 250); }
            |
            |  $eventos.forEach(function (ev) { window.addEventListener(ev, pedir); });
            |  window.addEventListener('online', pedir);
            |  document.addEventListener('visibilitychange', function () {
            |    if (document.visibilityState === 'visible') pedir();
            |  });
            |  window.__acoplyColas = { contar: contar };
            |  contar(RONDA);
            |  return 'instalado';
            |})();
        """.trimMargin()
    }

    /**
     * Le pide a la web que suba sus pendientes: usa
     * `window.acoplySincronizarPendientes` si existe; si no, simula un
     * `offline` y, 400 ms después, un `online`. Sin red no hace nada.
     */
    fun scriptDeSincronizar(): String = """
        |(function () {
        |  if (navigator.onLine === false) return 'sin_red';
        |  var f = window.acoplySincronizarPendientes;
        |  if (typeof f === 'function') { try { Promise.resolve(f()).catch(function () {}); } catch (e) {} return 'web'; }
        |  window.dispatchEvent(new Event('offline'));
        |  setTimeout(function () { window.dispatchEvent(new Event('online')); }, 400);
        |  return 'eventos';
        |})();
    """.trimMargin()

    /** Un sello: ocho bytes en hex. */
    private val FORMA_RONDA = Regex("[0-9a-f]{16}")

    private val azar = SecureRandom()

    private val json = Json
}
