package app.example

import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration

/**
 * Robolectric with libtorrent4j left to the JVM's own class loader: its native library binds to
 * one class loader, so every sandbox shares the one loaded library.
 */
class TorrentEngineRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
  override fun createClassLoaderConfig(method: FrameworkMethod?): InstrumentationConfiguration =
    InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
      .doNotAcquirePackage("org.libtorrent4j")
      .doNotAcquireClass("org.libtorrent4j.swig.libtorrent_jni")
      .build()
}
