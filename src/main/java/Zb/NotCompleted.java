/*
 * Declares a marker interface with no members that types can implement as a tag.
 */
package Zb;

public interface NotCompleted {}
