/*
 * Abstract BaseVisitor subtype that adds no members of its own.
 */
package app.util2;

public abstract class BaseTraversal extends BaseVisitor {

}
