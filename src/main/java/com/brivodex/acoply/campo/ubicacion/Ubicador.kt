package com.brivodex.acoply.campo.ubicacion

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.SystemClock
import com.brivodex.acoply.campo.dominio.visita.Ubicacion
import kotlin.coroutines.resume
import kotlin.time.Instant
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Ubicación por check-in: se consulta solo cuando se pide, sea con un fix reciente o
 * con una lectura en vivo con tope de tiempo. Si el permiso no se concedió o no hay
 * proveedor encendido, no hay ubicación.
 *
 * Un fix más viejo que [frescuraMs] o menos preciso que [precisionMaxM] no se entrega;
 * en su lugar se hace una lectura en vivo.
 *
 * Toda la detección (permiso concedido, proveedor encendido) es defensiva: si el
 * sistema no la puede decir, no cuenta como disponible.
 */
class Ubicador(context: Context) {
    private val app = context.applicationContext
    /**
     * This is a getter, so the service is fetched again on each access.
     */
    private val lm: LocationManager get() = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /** Si hay permiso de ubicación fina o aproximada. */
    fun tienePermiso(): Boolean {
        return app.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            app.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
    }

    /**
     * Si el GPS o la red están encendidos; si el sistema no lo puede decir, false.
     */
    fun activada(): Boolean =
        runCatching {
            lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        }.getOrDefault(false)

    /**
     * La ubicación para el check-in, o null cuando no se puede conseguir (sin
     * permiso, sin proveedor, o timeout).
     *
     * Orden barato→caro: (1) el último fix conocido más preciso, si es fresco y
     * suficientemente preciso; (2) una lectura en vivo con tope de [esperaMs].
     */
    suspend fun actual(
        esperaMs: Long = 20_000,
        frescuraMs: Long = 60_000,
        precisionMaxM: Float = 50f,
    ): Ubicacion? {
        if (!tienePermiso()) return null
        val proveedores =
            listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
                .filter { p -> runCatching { lm.isProviderEnabled(p) }.getOrDefault(false) }
        if (proveedores.isEmpty()) return null
        // Both sides use the monotonic elapsed-realtime clock, so the age is unaffected by
        // wall-clock changes.
        val ahora = SystemClock.elapsedRealtimeNanos()
        fun edadNs(l: Location): Long = ahora - l.elapsedRealtimeNanos

        val ultimos = proveedores.mapNotNull { p -> runCatching { lm.getLastKnownLocation(p) }.getOrNull() }
        // (1) fresco, y con precisión decente.
        ultimos
            .filter { l ->
                edadNs(l) >= 0 && edadNs(l) < 1_000_000 * frescuraMs &&
                    l.hasAccuracy() && l.accuracy <= precisionMaxM
            }
            .minByOrNull { l -> l.accuracy }
            ?.let { return de(it) }
        // (2) lectura en vivo con el primer proveedor encendido (GPS primero).
        return withTimeoutOrNull(esperaMs) { unaLectura(proveedores.first()) }?.let { de(it) }
    }

    /** Una lectura de proveedor, cancelable limpio por el timeout. */
    private suspend fun unaLectura(proveedor: String): Location? =
        suspendCancellableCoroutine { cont ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val signal = android.os.CancellationSignal()
                cont.invokeOnCancellation { signal.cancel() }
                // The callback may receive null, which passes through as no location. The isActive
                // check avoids resuming after a timeout.
                lm.getCurrentLocation(
                    proveedor,
                    signal,
                    app.mainExecutor,
                ) { l -> if (cont.isActive) cont.resume(l) }
            } else {
                val escucha =
                    object : android.location.LocationListener {
                        override fun onLocationChanged(l: Location) {
                            // Unregister before resuming so no further fixes arrive for this
                            // listener.
                            lm.removeUpdates(this)
                            if (cont.isActive) cont.resume(l)
                        }

                        @Deprecated("API < 29")
                        override fun onStatusChanged(
                            p: String?,
                            s: Int,
                            e: android.os.Bundle?,
                        ) {}

                        override fun onProviderEnabled(p: String) {}

                        override fun onProviderDisabled(p: String) {}
                    }
                cont.invokeOnCancellation { lm.removeUpdates(escucha) }
                // Callbacks are delivered on the main looper whatever thread calls this.
                lm.requestSingleUpdate(proveedor, escucha, android.os.Looper.getMainLooper())
            }
        }

    private fun de(l: Location): Ubicacion =
        Ubicacion(
            lat = l.latitude,
            lng = l.longitude,
            precisionM = if (l.hasAccuracy()) l.accuracy.toDouble() else null,
            // Hora del fix (epoch-ms) como instante ISO.
            fijadaEn = Instant.fromEpochMilliseconds(l.time).toString(),
            satelital = l.provider == LocationManager.GPS_PROVIDER,
        )
}
