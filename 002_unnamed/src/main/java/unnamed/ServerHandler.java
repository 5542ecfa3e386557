/*
 * Declares no members of its own; it only extends Counter2.
 */
package unnamed;

public interface ServerHandler extends Counter2
{
}
