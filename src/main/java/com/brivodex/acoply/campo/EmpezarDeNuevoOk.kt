package com.brivodex.acoply.campo

/**
 * Empezar de nuevo aparta lo guardado; un fallo queda en el resultado.
 */
fun empezarDeNuevoOk(model: CampoViewModel): Result<String> {
    // Any exception is caught and handed back as a failure, not thrown.
    return model.runCatching {
        c.apartarLoGuardado()
    }
}
