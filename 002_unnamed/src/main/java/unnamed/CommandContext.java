/*
 * Final subclass of NamedCount that adds no members of its own.
 */
package unnamed;

public final class CommandContext extends NamedCount {
}
