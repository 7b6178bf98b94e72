package com.brivodex.acoply.campo.red

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout

/**
 * Cliente HTTP Android: motor OkHttp, sin lanzar por códigos de estado
 * y con tiempos de espera de campo.
 */
fun clienteHttpAndroid(): HttpClient = HttpClient(OkHttp) {
    // Non-2xx statuses must not throw here, or postJson would report every 4xx as transient;
    // RespuestaHttp classifies them instead.
    expectSuccess = false
    install(HttpTimeout) {
        connectTimeoutMillis = 15_000L
        socketTimeoutMillis = 30_000L
        requestTimeoutMillis = 60_000L
    }
}
