/*
 * Marker interface that extends MessageHandler without adding any methods.
 */
package unnamed;

public interface MessageHandler2 extends MessageHandler {
}
