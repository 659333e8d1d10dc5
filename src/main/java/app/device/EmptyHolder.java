/*
 * Declares an abstract class with no members and no behavior.
 */
package app.device;

public abstract class EmptyHolder {}
