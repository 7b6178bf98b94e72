package com.brivodex.acoply.campo.sesion

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import com.brivodex.acoply.campo.datos.LecturaCifrada

/**
 * Preferencias con cada valor cifrado por un [Cifrador] antes de escribirse en disco.
 * Valores en Base64 (las preferencias sólo guardan cadenas).
 */
class PreferenciasCifradas(context: Context, nombre: String, private val llavero: Cifrador) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(nombre, Context.MODE_PRIVATE)

    /**
     * Lectura de [clave] distinguiendo "no hay valor" de "hay uno que no se puede
     * leer con la llave actual".
     */
    fun lectura(clave: String): LecturaCifrada {
        val codificado = prefs.getString(clave, null) ?: return LecturaCifrada.Ausente
        return try {
            val cifrado = Base64.decode(codificado, Base64.NO_WRAP)
            LecturaCifrada.Valor(llavero.descifrar(cifrado).decodeToString())
        } catch (e: Exception) {
            // Bad Base64, a wrong key or altered bytes all land here with their cause, and the
            // stored value is left untouched.
            LecturaCifrada.Ilegible(e)
        }
    }

    /** El valor guardado, nulo si no hay o no se puede leer. "No hay" e "ilegible"
     *  salen iguales; [lectura] los distingue. */
    fun leer(clave: String): String? = (lectura(clave) as? LecturaCifrada.Valor)?.texto

    /** Si [clave] guarda un valor que la llave actual no puede leer. */
    fun ilegible(clave: String): Boolean = lectura(clave) is LecturaCifrada.Ilegible

    fun escribir(clave: String, valor: String) {
        val cifrado = llavero.cifrar(valor.encodeToByteArray())
        // commit() y no apply(): un fallo de escritura lanza.
        if (!prefs.edit().putString(clave, Base64.encodeToString(cifrado, Base64.NO_WRAP)).commit()) {
            error("No se pudo escribir en el almacenamiento de la app")
        }
    }

    /**
     * Escribe `clave` sólo si no hay nada en ella, sin pisar; si ya hay algo, lanza.
     */
    @Synchronized
    fun crear(clave: String, valor: String) {
        // Holding this instance's lock keeps apartar and desapartar from running between this
        // check and the write.
        check(!prefs.contains(clave)) { "Ya hay una llave guardada en $clave: no se sobrescribe" }
        escribir(clave, valor)
    }

    /**
     * Quita [clave] SIN perder el valor guardado y lo reserva bajo `$clave.apartada-$sello`.
     * Es reversible con [desapartar].
     */
    @Synchronized
    fun apartar(clave: String, sello: String) {
        // If there is nothing under clave this does nothing. The ciphertext moves as is, so only
        // the same key can read it later.
        val cifrado = prefs.getString(clave, null) ?: return
        // commit() y no apply(): un fallo tiene que sonar, igual que en [escribir].
        val ok = prefs.edit().putString("$clave.apartada-$sello", cifrado).remove(clave).commit()
        if (!ok) error("No se pudo apartar la llave")
    }

    /**
     * Devuelve el valor [apartado][apartar] a su lugar. Falla si `clave` ya tiene otro
     * (el valor se queda apartado).
     */
    @Synchronized
    fun desapartar(clave: String, sello: String) {
        // If nothing was set aside under this sello, this does nothing.
        val cifradoApartado = prefs.getString("$clave.apartada-$sello", null) ?: return
        check(!prefs.contains(clave)) { "Ya hay otra llave en $clave: no se sobrescribe" }
        // commit() y no apply(): un fallo tiene que sonar, igual que en [escribir].
        val ok = prefs.edit().putString(clave, cifradoApartado).remove("$clave.apartada-$sello").commit()
        if (!ok) error("No se pudo devolver la llave")
    }

    /** Borra [clave]. */
    fun borrar(clave: String) {
        prefs.edit().remove(clave).commit()
    }

    /** Las claves guardadas (sin descifrar). */
    fun claves(): Set<String> = prefs.all.keys
}
