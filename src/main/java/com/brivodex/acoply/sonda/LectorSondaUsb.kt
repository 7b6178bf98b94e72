/*
 * Adapts the callback-based USB HID sensor to the suspend-based LectorSonda contract. Each suspend
 * call hands a callback to the sensor and resumes with the frame or serial on success, or throws
 * ErrorSonda carrying the sensor's reason on failure.
 */
package com.brivodex.acoply.sonda

import android.content.Context
import com.brivodex.acoply.campo.dominio.sonda.The01888
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Lector real: el sensor USB HID, puesto en suspend.
 *
 * Sólo se traduce la retrollamada del sensor a suspend.
 */
class LectorSondaUsb(context: Context) : LectorSonda {

    /**
     * Built from the application context rather than the caller's context.
     */
    private val sensor = SensorUsbHid(context.applicationContext)

    override fun conectadas(): List<SensorUsbHid.Info> = sensor.listar()

    override suspend fun intercambiar(comando: ByteArray): ByteArray {
        // Wrong-sized commands fail with IllegalArgumentException before the sensor is touched.
        require(comando.size == The01888.TAMANO_TRAMA) {
            "La trama de la sonda es de 64 bytes"
        }
        // No cancellation handler is registered, so cancelling the caller only abandons the wait
        // and does not stop the sensor read.
        return suspendCancellableCoroutine { cont ->
            sensor.leerTrama(comando) { resultado ->
                when (resultado) {
                    is SensorUsbHid.Resultado.Ok -> cont.resume(resultado.trama)
                    is SensorUsbHid.Resultado.Error -> cont.resumeWithException(ErrorSonda(resultado.motivo))
                }
            }
        }
    }

    /**
     * Same bridge as intercambiar, with no size check because no command is sent.
     */
    override suspend fun serie(): String =
        suspendCancellableCoroutine { cont ->
            sensor.serie { resultado ->
                when (resultado) {
                    is SensorUsbHid.ResultadoSerie.Ok -> cont.resume(resultado.serie)
                    is SensorUsbHid.ResultadoSerie.Error -> cont.resumeWithException(ErrorSonda(resultado.motivo))
                }
            }
        }
}
