/*
 * Keeps the device identifier as plain text under one fixed key in a private preferences file.
 * leer returns null until guardar has stored a value. guardar uses commit, so the write finishes
 * before it returns.
 */
package com.brivodex.acoply.campo.sesion

import android.content.Context
import android.content.SharedPreferences
import com.brivodex.acoply.campo.sync.RespaldoDispositivo

/**
 * Identidad del dispositivo (`device_id`) guardada en preferencias planas, sin cifrar.
 */
class RespaldoDispositivoAndroid(context: Context) : RespaldoDispositivo {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("campo_dispositivo", Context.MODE_PRIVATE)

    override fun leer(): String? = prefs.getString(CLAVE, null)

    override fun guardar(id: String) {
        prefs.edit().putString(CLAVE, id).commit()
    }

    private companion object {
        const val CLAVE = "device_id"
    }
}
