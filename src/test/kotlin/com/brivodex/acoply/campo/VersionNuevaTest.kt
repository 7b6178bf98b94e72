/*
 * Checks the new-version notice. Before any test runs, the class publishes a manifest on the test
 * server. After sign-in the notice shows the version name and says nothing is pending. Queuing one
 * labor must remove the "no pending captures" clause while the notice itself stays on screen.
 */
package com.brivodex.acoply.campo

import com.brivodex.acoply.campo.dominio.NuevaLabor
import com.brivodex.acoply.campo.util.hoyEnMexico
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.BeforeClass
import org.junit.Test

/** El aviso de versión nueva: el manifiesto ya está publicado cuando la app vuelve al frente. */
class VersionNuevaTest : PruebaDeCampo() {
    companion object {
        @JvmStatic @BeforeClass
        fun publicarVersion() {
            servidor.manifiesto = """{"package_name":"com.brivodex.acoply","expires_at":"2099-01-01T00:00:00Z",""" +
                """"latest_version_code":99,"latest_version_name":"9.9.0"}"""
        }
    }

    @Test
    fun seAvisaYActualizarEsperaALoPendiente() {
        entrar()
        esperar { hay("Hay una versión nueva de Acoply (9.9.0). No quedan capturas sin subir.") }
        val huerta = runBlocking { c.repositorio.huertas().first { it.isNotEmpty() }.first() }
        c.registrarLabor.registrar(NuevaLabor(huerta, "Poda", "", hoyEnMexico(c.reloj)), emptyList())
        esperar { !hay("No quedan capturas sin subir") && hay("Hay una versión nueva de Acoply (9.9.0).") }
    }
}
