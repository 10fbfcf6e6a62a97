// Stand-in for expo-modules-core's ModuleDefinitionData (Expo's module host cannot run here): what a
// definition holds, and the host's side of a call from JavaScript by function name.
package expo.modules.kotlin.modules

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import kotlin.reflect.KClass
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KType
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.primaryConstructor

class ModuleDefinitionData(
  val name: String,
  val eventNames: List<String>,
  val onCreate: () -> Unit,
  val functions: Map<String, FunctionDefinition>,
) {
  /**
   * Calls [function] with JavaScript values (null, Boolean, Number, String, List, Map). A Function's
   * value resolves [promise]; an AsyncFunction's return value does too unless it takes the promise
   * itself. A thrown CodedException rejects with its code, anything else as ERR_UNEXPECTED. As in
   * Expo, a Function runs on the caller's thread and an AsyncFunction on a background queue.
   */
  fun call(function: String, args: List<Any?>, promise: Promise) {
    if (functions[function]?.async == true) asyncQueue.execute { invoke(function, args, promise) } else invoke(function, args, promise)
  }

  private fun invoke(function: String, args: List<Any?>, promise: Promise) {
    try {
      val definition = functions[function]
        ?: throw CodedException("ERR_FUNCTION_NOT_FOUND", "$name.$function is not a function", null)
      val jsTypes = definition.argumentTypes.filter { it.classifier != Promise::class }
      if (args.size != jsTypes.size) {
        throw CodedException("ERR_INVALID_ARGS_NUMBER", "$name.$function takes ${jsTypes.size} arguments, got ${args.size}", null)
      }
      val values = args.iterator()
      val converted = definition.argumentTypes.map {
        if (it.classifier == Promise::class) promise else convert(values.next(), it)
      }
      val result = definition.body(converted)
      if (!definition.takesPromise) promise.resolve(if (result == Unit) null else result)
    } catch (e: CodedException) {
      promise.reject(e)
    } catch (e: Throwable) {
      promise.reject(CodedException("ERR_UNEXPECTED", e.message ?: e.toString(), e))
    }
  }

  private fun convert(value: Any?, type: KType): Any? {
    if (value == null) {
      if (type.isMarkedNullable) return null
      throw CodedException("ERR_ARGUMENT_CAST", "null cannot be passed as $type", null)
    }
    return when (val kind = type.classifier as KClass<*>) {
      Int::class -> (value as Number).toInt()
      Long::class -> (value as Number).toLong()
      Double::class -> (value as Number).toDouble()
      Boolean::class -> value as Boolean
      String::class -> value as String
      List::class -> (value as List<*>).map { convert(it, type.arguments[0].type!!) }
      else -> if (value is Map<*, *>) record(value, kind) else kind.javaObjectType.cast(value)
    }
  }

  private companion object {
    val asyncQueue: java.util.concurrent.ExecutorService = java.util.concurrent.Executors.newSingleThreadExecutor()
  }

  /** A map becomes the declared record class, property by property, as Expo converts records. */
  private fun record(values: Map<*, *>, kind: KClass<*>): Any {
    val constructor = kind.primaryConstructor!!
    val params = constructor.parameters.filter { it.name in values }
    val instance = constructor.callBy(params.associateWith { convert(values[it.name], it.type) })
    for (property in kind.memberProperties) {
      if (property !is KMutableProperty1<*, *> || property.name !in values) continue
      if (params.any { it.name == property.name }) continue
      @Suppress("UNCHECKED_CAST")
      (property as KMutableProperty1<Any, Any?>).set(instance, convert(values[property.name], property.returnType))
    }
    return instance
  }
}
