/*
 * Decides whether a function of a class counts as visible. One filter accepts every function, and
 * the other rejects functions that carry the platform-dependent annotation.
 */
package app.scope

import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.FunctionDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.deserialization.PlatformDependentDeclarationFilterKt

interface MemberVisibilityFilter {
  fun isVisible(classDescriptor: ClassDescriptor, functionDescriptor: FunctionDescriptor): Boolean
  /**
   * Returns true for every pair, so no member is ever hidden.
   */
  object AllowAllFilter : MemberVisibilityFilter {
    override fun isVisible(classDescriptor: ClassDescriptor, functionDescriptor: FunctionDescriptor): Boolean = true
  }
  /**
   * Hides any function annotated with kotlin.internal.PlatformDependent; the class descriptor is ignored.
   */
  object NotAnnotatedFilter : MemberVisibilityFilter {
    /**
     * The annotation name comes from the reflection library's constant, so the check follows
     * whatever name that library defines.
     */
    override fun isVisible(classDescriptor: ClassDescriptor, functionDescriptor: FunctionDescriptor): Boolean =
      !functionDescriptor.annotations.hasAnnotation(PlatformDependentDeclarationFilterKt.getPLATFORM_DEPENDENT_ANNOTATION_FQ_NAME())
  }
}
