/*
 * Declares an empty abstract class with no members, which cannot be instantiated directly.
 */
package app.collections;

public abstract class CollectionsCore {
}
