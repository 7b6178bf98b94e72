package com.brivodex.acoply.campo.sync

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Programa el vaciado periódico de la cola y el intento "al volver la red", con
 * WorkManager (único, sin red → sin trabajo, reintento con backoff).
 */
object ProgramadorSync {

    /**
     * These names are the unique keys that KEEP checks against. Renaming one schedules a second
     * job and leaves the old one in place.
     */
    private const val PERIODICA = "sync-periodica"
    private const val AL_VOLVER_LA_RED = "sync-al-volver-la-red"

    /** Con red y no en batería baja. */
    private val condiciones =
        Constraints
            .Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .setRequiresBatteryNotLow(true)
            .build()

    /** Programa el vaciado periódico (KEEP: no duplica si ya está programado). */
    fun programarPeriodica(contexto: Context) {
        // The job runs hourly. A failed run is retried starting at one minute, with the delay
        // growing exponentially on each further failure.
        val peticion =
            PeriodicWorkRequestBuilder<TrabajoSync>(1, TimeUnit.HOURS)
                .setConstraints(condiciones)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
                .build()
        WorkManager
            .getInstance(contexto)
            .enqueueUniquePeriodicWork(PERIODICA, ExistingPeriodicWorkPolicy.KEEP, peticion)
    }

    /** Pide un vaciado en cuanto haya red de nuevo (único, no se duplica). */
    fun alVolverLaRed(contexto: Context) {
        // With KEEP, a call made while an earlier request is still pending or running is dropped,
        // so only one attempt exists at a time.
        val peticion =
            OneTimeWorkRequestBuilder<TrabajoSync>()
                .setConstraints(condiciones)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
        WorkManager
            .getInstance(contexto)
            .enqueueUniqueWork(AL_VOLVER_LA_RED, ExistingWorkPolicy.KEEP, peticion)
    }
}
