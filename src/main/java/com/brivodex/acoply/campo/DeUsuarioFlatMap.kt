package com.brivodex.acoply.campo

import com.brivodex.acoply.campo.sesion.EstadoSesion

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

// La sesion cambia (entra o sale alguien): mientras no hay sesion el dato es el vacio,
// y cuando entra alguien se escucha ese usuario. flatMapLatest cancela la escucha del anterior
// cuando el usuario cambia, para que no se mezcle el dato de dos.
@OptIn(ExperimentalCoroutinesApi::class)
internal fun <T : Any> Flow<EstadoSesion>.deUsuario(vacio: T, consulta: (String) -> Flow<T>): Flow<T> =
  map { it.usuarioId }
    .flatMapLatest { usuario -> if (usuario == null) flowOf(vacio) else consulta(usuario) }
