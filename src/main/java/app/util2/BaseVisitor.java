package app.util2;

/**
 * Base of the traversal helpers; it declares no members.
 */
public abstract class BaseVisitor {
}
