/*
 * Checks small library helpers one at a time, each directly against its result with no module or
 * service set up. The visibility-filter test builds its compiler descriptors from
 * java.lang.reflect.Proxy. A filter's calls are then answered by method name, and every call the
 * test does not answer returns null.
 */
package app.callbacks

import app.filetransfer.FileExistsException
import app.filetransfer.TransferTimeouts
import app.filetransfer.UploadCancelledException
import app.providers.ModuleProviders
import app.scope.MemberVisibilityFilter
import app.scope.SyntheticMemberProvider
import app.tree.TreeContext
import app.tree.TreeNode
import app.util.ErrorUtils
import app.util2.Closeables
import java.io.Closeable
import java.io.IOException
import java.lang.reflect.Proxy
import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.FunctionDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.annotations.Annotations
import kotlin.reflect.jvm.internal.impl.name.FqName
import kotlin.reflect.jvm.internal.impl.name.Name
import kotlin.time.Duration.Companion.milliseconds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import app.example.TorrentEngineRunner

@RunWith(TorrentEngineRunner::class)
class LibraryPiecesTest {
  /**
   * Its close always throws, so both ways closeQuietly reports a failure can be seen.
   */
  private val failingClose = Closeable { throw IOException("close failed") }

  @Test
  fun closeQuietlyAddsTheCloseFailureToTheCauseOrThrowsIt() {
    val cause = IllegalStateException("work failed")
    // With a cause present, the close failure becomes a suppressed exception of that cause instead
    // of being thrown.
    Closeables.closeQuietly(failingClose, cause)
    assertEquals("close failed", cause.suppressed.single().message)
    // Without a cause, the IOException propagates.
    assertThrows(IOException::class.java) { Closeables.closeQuietly(failingClose, null) }
    // A null closeable with no cause must do nothing and not throw.
    Closeables.closeQuietly(null, null)
  }

  @Test
  fun transferTimeoutIsTheEncodedHundredMilliseconds() {
    // The expected value is 100 ms in nanoseconds, 100,000,000, shifted left by one bit, giving
    // 200,000,000, the form getDefaultTimeout returns.
    assertEquals(100.milliseconds.toLong(kotlin.time.DurationUnit.NANOSECONDS) shl 1, TransferTimeouts.getDefaultTimeout())
  }

  @Test
  fun failThrowsWithItsMessage() {
    assertEquals("broken", assertThrows(IllegalStateException::class.java) { ErrorUtils.fail("broken") }.message)
  }

  @Test
  fun fileTransferExceptionsCarryFixedMessagesAndCodesFromTheirNames() {
    // Each exception carries its code and message without any constructor arguments.
    assertEquals("ERR_FILE_EXISTS", FileExistsException().code)
    assertEquals("Upload was cancelled", UploadCancelledException().message)
    assertNull(UploadCancelledException().cause)
  }

  @Test
  fun providersContributeNothing() {
    // Both factories return empty collections even for a null argument.
    assertTrue(ModuleProviders.createContextEntries(null).isEmpty() && ModuleProviders.createSingletonEntries(null).isEmpty())
  }

  @Test
  fun treeCallbacksFilterByFlagAndMapToTheValue() {
    // FlagFilter(true) passes exactly the contexts whose flag is set.
    assertEquals(true, FlagFilter(true).invoke(TreeContext(true)))
    assertEquals(false, FlagFilter(true).invoke(TreeContext(false)))
    assertEquals("v", TreeMapper.INSTANCE.invoke(TreeNode("v")))
    // A null node maps to null instead of throwing.
    assertNull(TreeMapper.INSTANCE.invoke(null))
  }

  /**
   * Implements interface T with a lambda keyed on method name, so a test answers only the calls it
   * cares about.
   */
  private inline fun <reified T> proxy(crossinline answer: (String, Array<out Any?>?) -> Any?): T =
    Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, args -> answer(method.name, args) } as T

  @Test
  fun scopeFiltersHidePlatformDependentFunctionsAndProvideNoMembers() {
    val platformDependent = FqName("kotlin.internal.PlatformDependent")
    fun function(hidden: Boolean): FunctionDescriptor {
      // hasAnnotation is true only for a hidden function that is asked about PlatformDependent.
      val annotations = proxy<Annotations> { name, args -> if (name == "hasAnnotation") hidden && args!![0] == platformDependent else null }
      return proxy { name, _ -> if (name == "getAnnotations") annotations else null }
    }
    val owner = proxy<ClassDescriptor> { _, _ -> null }
    // NotAnnotatedFilter hides only functions carrying PlatformDependent, while AllowAllFilter
    // keeps them as well.
    assertTrue(MemberVisibilityFilter.NotAnnotatedFilter.isVisible(owner, function(false)))
    assertFalse(MemberVisibilityFilter.NotAnnotatedFilter.isVisible(owner, function(true)))
    assertTrue(MemberVisibilityFilter.AllowAllFilter.isVisible(owner, function(true)))
    val provider = SyntheticMemberProvider.EmptySyntheticMemberProvider
    // The empty provider gives no synthetic functions and no synthetic supertypes.
    assertTrue(provider.getSyntheticFunctions(Name.identifier("f"), owner).isEmpty() && provider.getSyntheticSupertypes(owner).isEmpty())
  }
}
