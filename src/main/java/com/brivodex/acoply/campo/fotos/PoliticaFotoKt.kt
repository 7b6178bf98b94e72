@file:JvmName("PoliticaFotoKt")

package com.brivodex.acoply.campo.fotos

import com.brivodex.acoply.campo.util.sha256

/** La huella SHA-256 de los bytes, en hex minúscula. */
fun huellaHex(bytes: ByteArray): String =
    sha256(bytes).joinToString("") { "%02x".format(it.toInt() and 0xff) }
