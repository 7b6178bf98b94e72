/*
 * Exposes the database schema and a way to build a BaseCampo as extensions on the BaseCampo class
 * reference.
 */
@file:JvmName("BaseCampoImplKt")

package com.brivodex.acoply.campo.datos.shared

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import com.brivodex.acoply.campo.datos.BaseCampo

import kotlin.reflect.KClass

/**
 * Returns the same shared Schema object on every call.
 */
@Suppress("unused")
public val KClass<BaseCampo>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = BaseCampoImpl.Schema

/**
 * Each call builds a new instance on the given driver.
 */
@Suppress("unused")
public fun KClass<BaseCampo>.newInstance(driver: SqlDriver): BaseCampo = BaseCampoImpl(driver)
