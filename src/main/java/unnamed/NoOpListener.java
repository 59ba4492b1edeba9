/*
 * NetworkListener with no body of its own; the loader argument is ignored.
 */
package unnamed;

final class NoOpListener implements NetworkListener {
    NoOpListener(NetworkLoader loader) {
    }
}
