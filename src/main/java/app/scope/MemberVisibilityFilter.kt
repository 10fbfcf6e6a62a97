package app.scope

import descriptors.ClassDescriptor
import descriptors.FunctionDescriptor

interface MemberVisibilityFilter {
  fun isVisible(classDescriptor: ClassDescriptor, functionDescriptor: FunctionDescriptor): Boolean
  /**
   * Every function is visible, whatever its class.
   */
  object AllowAllFilter : MemberVisibilityFilter {
    override fun isVisible(classDescriptor: ClassDescriptor, functionDescriptor: FunctionDescriptor): Boolean = true
  }
  /**
   * Hides any function annotated with HiddenAnnotation; the class descriptor is ignored.
   */
  object NotAnnotatedFilter : MemberVisibilityFilter {
    override fun isVisible(classDescriptor: ClassDescriptor, functionDescriptor: FunctionDescriptor): Boolean =
      !functionDescriptor.annotations.hasAnnotation(HiddenAnnotation.fqName())
  }
}
