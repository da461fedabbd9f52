/*
 * What the link's request handlers run against: the Listener.
 */
package app.link;

public interface Host {
}
