/*
 * Every factory returns an empty list no matter which context it gets, null included, so these
 * providers contribute no entries.
 */
package app.providers

import android.content.Context
import com.facebook.react.bridge.ReactApplicationContext

object ModuleProviders {
  fun createContextEntries(context: Context?): List<Any> = emptyList()
  fun createReactEntries(reactContext: ReactApplicationContext): List<Any> = emptyList()
  fun createLifecycleEntries(context: Context?): List<Any> = emptyList()
  fun createHandlerEntries(context: Context?): List<Any> = emptyList()
  fun createSingletonEntries(context: Context?): List<Any> = emptyList()
}
