package com.brivodex.acoply.campo.fotos

/** La subida TUS ya no existe en el servidor. */
internal class SubidaCaducada : Exception("la subida caducó")
