/*
 * Declares a final class with no members.
 */
package app.listener;

public final class EmptyHolder {
}
