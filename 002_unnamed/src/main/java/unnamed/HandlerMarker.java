package unnamed;

/**
 * Marks a pool configuration; declares no methods.
 */
public interface HandlerMarker {
}
