package com.brivodex.acoply.campo.dominio.sonda
