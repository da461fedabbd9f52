/*
 * Empty abstract class that places CollectionsCore into the helper class chain.
 */
package app.collections;

public abstract class CollectionsBase extends CollectionsCore {
}
