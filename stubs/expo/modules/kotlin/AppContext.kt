// Stand-in for expo-modules-core's AppContext (Expo's module host cannot run here): what the host
// hands every module, the React context and the way its events reach JavaScript.
package expo.modules.kotlin

import android.content.Context

class AppContext(
  val reactContext: Context?,
  /** Receives each event a module sends: module name, event name, body. */
  val eventListener: (String, String, Map<String, Any?>?) -> Unit = { _, _, _ -> },
)
