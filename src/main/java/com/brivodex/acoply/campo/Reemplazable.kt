package com.brivodex.acoply.campo

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/// Delegado que crea el valor la primera vez que se lee y deja reemplazarlo después.
///
/// Lectura y escritura van sincronizadas, así el valor se crea una sola vez.
internal class Reemplazable<T>(
  private val crear: () -> T,
) : ReadWriteProperty<Any?, T> {
  private var valor: T? = null

  /**
   * Null counts as unset, so if crear returns null or null was assigned, the next read calls crear
   * again.
   */
  @Synchronized
  override fun getValue(
    thisRef: Any?,
    property: KProperty<*>,
  ): T = valor ?: crear().also { valor = it }

  @Synchronized
  override fun setValue(
    thisRef: Any?,
    property: KProperty<*>,
    value: T,
  ) {
    valor = value
  }
}
