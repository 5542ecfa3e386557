package unnamed;

/**
 * Decides whether an uploaded file may be stored.
 */
public interface RecordFilter {
	boolean accepts(UploadEntry entry);
}
