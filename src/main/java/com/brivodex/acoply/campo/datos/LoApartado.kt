package com.brivodex.acoply.campo.datos

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.brivodex.acoply.campo.fotos.ArchivosFotosCifrados
import com.brivodex.acoply.campo.sesion.AliasDelLlavero
import com.brivodex.acoply.campo.sesion.Llavero
import com.brivodex.acoply.campo.sesion.PreferenciasCifradas
import java.io.File

/**
 * Recuperación de lo apartado: bases y fotos que quedaron apartadas bajo un
 * sello, con sus llaves guardadas cifradas en [prefsNombre]. Las marcas de
 * lo ya recuperado viven en [marcasNombre].
 */
class LoApartado(
    private val context: Context,
    private val prefsNombre: String = "campo_cifrado",
    private val nombreBase: String = "campo.db",
    private val carpetaFotos: String = "fotos",
    private val marcasNombre: String = "campo_apartado",
    /**
     * Alias del llavero con que se intenta leer las llaves apartadas, en
     * orden de prioridad.
     */
    private val candidatos: (Set<String>) -> List<String> =
        { sellos -> aliasCandidatos(context, sellos) },
) {

    /** Sellos que tienen llaves apartadas en este teléfono. */
    fun sellos(): Set<String> {
        val llaves = crudas.all.keys
        return llaves.mapNotNull { clave ->
            REFERENCIA_SELLO.matchEntire(clave)?.groupValues?.get(1)
        }.toSet()
    }

    /** Sellos con algo todavía sin recuperar. */
    fun pendientes(): Set<String> = sellos().filterNot(::recuperado).toSet()

    /**
     * Aparta sólo las fotos del sello, marca su base como recuperada y deja
     * las fotos sin subir apartadas con [motivo]. Devuelve cuántas fotos
     * quedaron apartadas.
     */
    fun apartarSoloLasFotos(base: BaseCampo, fotos: ArchivosFotosCifrados, sello: String, motivo: String): Long {
        fotos.apartar(sello)
        // commit() writes synchronously, so the mark is on disk before the count is returned.
        marcas.edit().putBoolean("base.$sello", true).commit()
        base.fotoQueries.apartarSinSubir(motivo)
        return base.fotoQueries.contarApartadas().executeAsOne()
    }

    /** Reconstrucción de lo apartado (capturas, por-revisar, visitas y fotos). */
    fun recuperar(base: BaseCampo, fotos: ArchivosFotosCifrados): Recuperado {
        // Primero se restauran las fotos apartadas cuyo archivo ya existe.
        val vistasAhora = ImportarApartado.restaurarConArchivo(base) { fotos.existe(it) }
        val pendientes = pendientes()
        if (pendientes.isEmpty()) {
            return Recuperado(fotos = vistasAhora)
        }
        // Aliases are derived from every seal with keys, not only the pending ones.
        val alias = candidatos(sellos())
        var total = Recuperado(fotos = vistasAhora)
        var siguenPendientes = 0
        for (sello in pendientes.sorted()) {
            try {
                val (recuperables, completas) = recuperarFotos(sello, alias, fotos)
                var sumaFotos = 0
                // Las fotos recuperadas se restauran aunque falte o falle la base.
                for (key in recuperables) {
                    // These photos are restored before the base import, so they survive even if
                    // the base has no readable key or the import throws.
                    sumaFotos += base.fotoQueries.restaurarApartada(key).value.toInt()
                }
                // A base counts as current only if an earlier run marked it. Otherwise the mark is
                // written only after a successful import, so a failed import is retried on the
                // next run.
                val baseAlDia = if (marcas.getBoolean("base.$sello", false)) {
                    true
                } else {
                    val resumen = importarBase(sello, alias, base) { key ->
                        key in recuperables || fotos.existe(key)
                    }
                    // null = sin llave legible: la base queda pendiente.
                    if (resumen == null) {
                        false
                    } else {
                        total = total.copy(
                            capturas = total.capturas + resumen.capturas,
                            porRevisar = total.porRevisar + resumen.porRevisar,
                            visitas = total.visitas + resumen.visitas,
                            dispositivoEnConflicto =
                                total.dispositivoEnConflicto || resumen.dispositivoEnConflicto,
                        )
                        sumaFotos += resumen.fotos
                        marcas.edit().putBoolean("base.$sello", true).commit()
                        true
                    }
                }
                total = total.copy(fotos = total.fotos + sumaFotos)
                if (completas) {
                    marcas.edit().putBoolean("fotos.$sello", true).commit()
                }
                // El sello sólo deja de estar pendiente con base y fotos completas.
                if (baseAlDia && completas) {
                    continue
                }
            } catch (e: Exception) {
                Log.w("AcoplyCampo", "No se pudo recuperar lo apartado ($sello): ${e.javaClass.simpleName}")
            }
            // Both an exception and an incomplete seal count as pending. Marks already committed
            // for that seal are kept.
            siguenPendientes++
        }
        return total.copy(pendientes = siguenPendientes)
    }

    /**
     * Descifra las fotos apartadas del sello con su llave y las guarda.
     * Devuelve los nombres recuperados y si el sello quedó completo. Sin
     * carpeta o vacía, completo; sin llave legible, incompleto.
     */
    private fun recuperarFotos(
        sello: String,
        alias: List<String>,
        fotos: ArchivosFotosCifrados,
    ): Pair<Set<String>, Boolean> {
        // A seal already marked returns no names, so its photos are not restored or counted again.
        if (marcas.getBoolean("fotos.$sello", false)) {
            return emptySet<String>() to true
        }
        val archivos = (ArchivosFotosCifrados.carpetaApartada(context, carpetaFotos, sello).listFiles()
            ?: emptyArray<File>())
            .filter { it.isFile && !it.name.endsWith(".tmp") }
        if (archivos.isEmpty()) {
            return emptySet<String>() to true
        }
        val llave = leerLlave("llave_fotos_hex.apartada-$sello", alias)
            ?: return emptySet<String>() to false
        val recuperables = LinkedHashSet<String>()
        for (archivo in archivos) {
            // A photo that already exists is counted without decrypting, so a rerun never
            // overwrites it.
            if (fotos.existe(archivo.name)) {
                recuperables.add(archivo.name)
                continue
            }
            // A file that doesn't decrypt with this key is skipped, not treated as an error.
            val claro = ArchivosFotosCifrados.descifrar(archivo.readBytes(), llave) ?: continue
            fotos.guardar(archivo.name, claro)
            recuperables.add(archivo.name)
        }
        // The seal is complete only if every listed file was recovered. A single file that fails
        // to decrypt leaves it incomplete.
        return recuperables to (recuperables.size == archivos.size)
    }

    /**
     * Copia la base apartada (base + archivos SQLCipher vecinos) a un
     * candidato y la abre con su llave para importarla contra [destino].
     * null = no hay llave legible para abrirla.
     */
    private fun importarBase(
        sello: String,
        alias: List<String>,
        destino: BaseCampo,
        archivoListo: (String) -> Boolean,
    ): ImportarApartado.Resumen? {
        val viejaRef = context.getDatabasePath("$nombreBase.apartada-$sello")
        // With no base set aside, an empty summary (not null) is returned, so the base is treated
        // as current and gets marked.
        if (!viejaRef.exists()) {
            // Sin base apartada no hay nada que importar.
            return ImportarApartado.Resumen(0, 0, 0, 0, 0)
        }
        val llave = leerLlave("llave_base_hex.apartada-$sello", alias) ?: return null
        val candidato = "$nombreBase.recuperando-$sello"
        // The main file and every companion are copied to the candidate. A companion that no
        // longer exists in the set-aside copy is deleted from the candidate, so files left over
        // from an earlier attempt don't mix with this one.
        for (sufijo in listOf("") + BaseCifrada.COMPANEROS) {
            val vieja = context.getDatabasePath("$nombreBase.apartada-$sello$sufijo")
            val nuevo = context.getDatabasePath("$candidato$sufijo")
            if (vieja.exists()) vieja.copyTo(nuevo, overwrite = true) else nuevo.delete()
        }
        val driver = BaseCifrada.abrirConLlave(context, candidato, llave)
        try {
            val origen = BaseCampo(driver)
            return ImportarApartado.importar(origen, destino, archivoListo)
        } finally {
            driver.close()
            context.deleteDatabase(candidato)
        }
    }

    /** Lee un secreto hex válido probando cada alias de [alias]. */
    private fun leerLlave(clave: String, alias: List<String>): String? {
        // Missing keys return null without trying any alias.
        if (!crudas.contains(clave)) return null
        for (nombre in alias) {
            val lectura = PreferenciasCifradas(context, prefsNombre, Llavero(nombre, false)).lectura(clave)
            // A value that isn't 64 lowercase hex characters is treated like a failed read, and
            // the next alias is tried.
            if (lectura is LecturaCifrada.Valor && LLAVE.matches(lectura.texto)) return lectura.texto
        }
        return null
    }

    /** Huella de lo recuperado. [pendientes] > 0 = sellos aún sin recuperar. */
    data class Recuperado(
        val capturas: Int = 0,
        val porRevisar: Int = 0,
        val visitas: Int = 0,
        val fotos: Int = 0,
        val pendientes: Int = 0,
        val dispositivoEnConflicto: Boolean = false,
    ) {
        /** ¿Apareció algo? */
        val algo: Boolean
            get() = capturas + porRevisar + visitas + fotos > 0
    }

    // Looked up on every access rather than cached.
    private val crudas: SharedPreferences
        get() = context.getSharedPreferences(prefsNombre, Context.MODE_PRIVATE)

    private val marcas: SharedPreferences
        get() = context.getSharedPreferences(marcasNombre, Context.MODE_PRIVATE)

    private fun recuperado(sello: String): Boolean =
        marcas.getBoolean("base.$sello", false) && marcas.getBoolean("fotos.$sello", false)

    companion object {
        private val LLAVE = Regex("^[0-9a-f]{64}$")

        /** Clave de una llave apartada; el grupo 1 es el sello. */
        private val REFERENCIA_SELLO = Regex("^(?:llave_base_hex|llave_fotos_hex)\\.apartada-(.+)$")

        /**
         * Alias que ya existen en el llavero para leer las llaves apartadas,
         * en orden de prioridad.
         */
        fun aliasCandidatos(context: Context, sellos: Set<String>): List<String> {
            val nombres = listOf(
                AliasDelLlavero.actual(context),
                "acoply_campo_v1",
            ) + sellos.map { "acoply_campo_v1.$it" }
            // distinct() keeps the first occurrence, so priority order holds. Aliases not present
            // in the keychain are dropped.
            return nombres.distinct().filter { Llavero.existe(it) }
        }
    }
}
