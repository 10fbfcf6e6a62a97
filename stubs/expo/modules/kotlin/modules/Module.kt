// Stand-in for expo-modules-core's Module (Expo's module host cannot run here): the base class of a
// native module, which the host gives an AppContext and whose definition it calls.
package expo.modules.kotlin.modules

import android.util.Log
import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  private val declared by lazy { definition() }

  abstract fun definition(): ModuleDefinitionData

  /** Events not declared with Events(...) in the definition are refused. */
  fun sendEvent(name: String, body: Map<String, Any?>? = null) {
    if (name !in declared.eventNames) {
      Log.w("ExpoModulesCore", "Event '$name' is not declared by module ${declared.name}")
      return
    }
    appContext.eventListener(declared.name, name, body)
  }
}
