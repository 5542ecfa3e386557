/*
 * Final subclass of ServiceBootstrap that adds no members of its own.
 */
package unnamed;

public final class ClientBase extends ServiceBootstrap {
}
