package unnamed;

/**
 * Marks an entry type; declares no methods.
 */
public interface Handler2 {
}
