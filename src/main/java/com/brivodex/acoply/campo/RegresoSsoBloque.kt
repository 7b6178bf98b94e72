package com.brivodex.acoply.campo

import com.brivodex.acoply.campo.sso.ResultadoSso

// Completa el regreso del SSO con la URI recibida y devuelve el resultado.
internal suspend fun CampoViewModel.regresoSsoBloque(redirectUri: String): ResultadoSso =
    c.sso.completar(redirectUri)
