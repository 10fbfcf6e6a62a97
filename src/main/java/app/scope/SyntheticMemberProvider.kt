/*
 * Declares hooks that add extra functions, properties, constructors and supertypes to a class
 * descriptor. The nested object adds none of them.
 */
package app.scope

import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor
import kotlin.reflect.jvm.internal.impl.name.Name

interface SyntheticMemberProvider {
  /**
   * This is the only hook keyed by member name. The other three cover the whole class at once.
   */
  fun getSyntheticFunctions(name: Name, classDescriptor: ClassDescriptor): Collection<Any>
  fun getSyntheticProperties(classDescriptor: ClassDescriptor): Collection<Any>
  fun getSyntheticConstructors(classDescriptor: ClassDescriptor): Collection<Any>
  fun getSyntheticSupertypes(classDescriptor: ClassDescriptor): Collection<Any>
  /**
   * Each hook ignores its arguments and returns an empty list. Results are typed as Any, so
   * callers must cast them.
   */
  object EmptySyntheticMemberProvider : SyntheticMemberProvider {
    override fun getSyntheticConstructors(classDescriptor: ClassDescriptor): Collection<Any> = emptyList()
    override fun getSyntheticFunctions(name: Name, classDescriptor: ClassDescriptor): Collection<Any> = emptyList()
    override fun getSyntheticProperties(classDescriptor: ClassDescriptor): Collection<Any> = emptyList()
    override fun getSyntheticSupertypes(classDescriptor: ClassDescriptor): Collection<Any> = emptyList()
  }
}
