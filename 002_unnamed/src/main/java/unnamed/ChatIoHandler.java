/*
 * Adds nothing to NamedCount; it only gives that behaviour another type name.
 */
package unnamed;

public final class ChatIoHandler extends NamedCount {
}
