package com.brivodex.acoply.campo.fotos

import com.brivodex.acoply.campo.datos.BaseCampo

/**
 * Borra el archivo de cada foto quitada que todavía no se liberó y lo anota liberado. Devuelve
 * cuántos se liberaron; uno que no se pudo borrar queda para la próxima vez.
 */
internal fun liberarArchivosSinDueno(base: BaseCampo, archivos: ArchivosFotosCifrados): Int =
    base.fotoQueries.quitadas().executeAsList().count { foto ->
        archivos.borrar(foto.archivo)
        if (archivos.existe(foto.archivo)) return@count false
        base.fotoQueries.marcarArchivoLiberado(foto.foto_id)
        true
    }
