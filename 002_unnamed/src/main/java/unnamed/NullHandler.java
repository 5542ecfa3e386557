/*
 * Adds nothing to NamedCount; it differs only by its type.
 */
package unnamed;

public final class NullHandler extends NamedCount {

}
