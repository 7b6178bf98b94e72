package com.brivodex.acoply.campo

/**
 * URL de inicio de sesión del SSO, con otra cuenta si se pide.
 */
fun entrarUrl(model: CampoViewModel, conOtraCuenta: Boolean): String =
    if (conOtraCuenta) model.c.sso.urlConOtraCuenta() else model.c.sso.urlDeInicio()
