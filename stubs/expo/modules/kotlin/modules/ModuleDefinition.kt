// Stand-in for expo-modules-core's module definition DSL (Expo's module host cannot run here):
// Name, Events, OnCreate, Function and AsyncFunction with 0 to 4 typed arguments.
package expo.modules.kotlin.modules

import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()

/**
 * The forms with arguments are member extensions, so that a lambda without parameters resolves to
 * the form without arguments, as in Expo.
 */
@Suppress("FunctionName")
class ModuleDefinitionBuilder {
  private var name = ""
  private val events = mutableListOf<String>()
  private var onCreate: () -> Unit = {}
  @PublishedApi
  internal val functions = LinkedHashMap<String, FunctionDefinition>()

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events += names
  }

  fun OnCreate(body: () -> Unit) {
    onCreate = body
  }

  @PublishedApi
  internal fun add(name: String, async: Boolean, types: List<KType>, body: (List<Any?>) -> Any?) {
    functions[name] = FunctionDefinition(async, types, body)
  }

  inline fun <reified R> Function(name: String, crossinline body: () -> R) =
    add(name, false, emptyList()) { body() }

  // This stub has Function forms for at most two arguments and AsyncFunction forms for at most
  // four, unlike Expo's builder, which offers forms with more arguments.
  inline fun <reified R, reified P0> ModuleDefinitionBuilder.Function(name: String, crossinline body: (P0) -> R) =
    add(name, false, listOf(typeOf<P0>())) { body(it[0] as P0) }

  inline fun <reified R, reified P0, reified P1> ModuleDefinitionBuilder.Function(name: String, crossinline body: (P0, P1) -> R) =
    add(name, false, listOf(typeOf<P0>(), typeOf<P1>())) { body(it[0] as P0, it[1] as P1) }

  inline fun <reified R> AsyncFunction(name: String, crossinline body: () -> R) =
    add(name, true, emptyList()) { body() }

  inline fun <reified R, reified P0> ModuleDefinitionBuilder.AsyncFunction(name: String, crossinline body: (P0) -> R) =
    add(name, true, listOf(typeOf<P0>())) { body(it[0] as P0) }

  inline fun <reified R, reified P0, reified P1> ModuleDefinitionBuilder.AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
    add(name, true, listOf(typeOf<P0>(), typeOf<P1>())) { body(it[0] as P0, it[1] as P1) }

  inline fun <reified R, reified P0, reified P1, reified P2> ModuleDefinitionBuilder.AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2) -> R,
  ) = add(name, true, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>())) { body(it[0] as P0, it[1] as P1, it[2] as P2) }

  inline fun <reified R, reified P0, reified P1, reified P2, reified P3> ModuleDefinitionBuilder.AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3) -> R,
  ) = add(name, true, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>())) {
    body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3)
  }

  fun build() = ModuleDefinitionData(name, events.toList(), onCreate, functions.toMap())
}

class FunctionDefinition(
  val async: Boolean,
  val argumentTypes: List<KType>,
  val body: (List<Any?>) -> Any?,
) {
  /** A Promise argument is supplied by the host; the function then settles it itself. */
  val takesPromise: Boolean get() = argumentTypes.any { it.classifier == Promise::class }
}
