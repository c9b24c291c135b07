/*
 * Declares a final class with no fields, methods or explicit constructors.
 */
package hud;

public final class EmptyHolder {}
