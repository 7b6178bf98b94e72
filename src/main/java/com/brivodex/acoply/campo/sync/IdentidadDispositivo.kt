package com.brivodex.acoply.campo.sync

import com.brivodex.acoply.campo.ConfigCampo
import com.brivodex.acoply.campo.datos.BaseCampo
import com.brivodex.acoply.campo.util.Candado
import com.brivodex.acoply.campo.util.GeneradorUuidV7

/**
 * El `device_id` de esta instalación, guardado en la DB y, si hay, copiado en un
 * [RespaldoDispositivo].
 *
 * El de la DB manda; el respaldo solo se usa cuando la DB no tiene valor.
 */
class IdentidadDispositivo(
    private val base: BaseCampo,
    private val uuid: GeneradorUuidV7,
    private val config: ConfigCampo,
    private val respaldo: RespaldoDispositivo? = null,
) {

    // Sin el candado, dos llamadas a id() a la vez podían generar y guardar dos
    // device_id distintos para el mismo equipo.
    private val candado = Candado()

    /** El id estable: el de la DB; si falta, el del respaldo (si es un UUID válido)
     *  o uno nuevo, que se guarda en la DB. El respaldo se actualiza si difiere. */
    fun id(): String = candado.conCandado {
        val enLaDb = base.estadoSyncQueries.leer(CLAVE).executeAsOneOrNull()
        // The DB value always wins. A backup value that is not lowercase canonical, such as
        // uppercase, is ignored and then overwritten below.
        val id = enLaDb ?: respaldo?.leer()?.takeIf(UUID::matches) ?: uuid.nuevo()
        // This write happens only when the DB was empty, so a stored id is never replaced.
        if (enLaDb == null) base.estadoSyncQueries.escribir(CLAVE, id)
        // Reads the backup again and realigns it whenever it differs from the id being returned.
        if (respaldo != null && respaldo.leer() != id) respaldo.guardar(id)
        id
    }

    /** El sobre de identidad de este equipo. */
    fun sobre(): Dispositivo = Dispositivo(
        id = id(),
        versionApp = config.versionApp,
        platform = config.plataforma,
    )

    private companion object {
        /** La clave en `estado_sync` (key/value). */
        const val CLAVE = "device_id"

        /** La forma canónica de un UUID (minúsculas, con guiones): solo así se
         *  acepta el valor del respaldo. */
        val UUID = Regex(
            "^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$",
        )
    }
}
