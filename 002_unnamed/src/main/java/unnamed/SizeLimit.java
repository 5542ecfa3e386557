package unnamed;

import java.util.ArrayList;

/**
 * Accepts an upload whose content is at most type kilobytes and whose file name ends in one of
 * the listed extensions ("*.jpg", ".jpg" or "jpg", any case). A null list accepts every name.
 */
public final class SizeLimit extends AbstractHandler {

    public SizeLimit(final int maxKilobytes, final ArrayList extensions) {
        super(maxKilobytes, extensions);
    }

    public final boolean accepts(final UploadEntry entry) {
        if (entry.getKey() == null || entry.getValue() == null) {
            return false;
        }
        // The parser keeps the content as ISO-8859-1 text, one char per byte.
        if (entry.getValue().toString().length() > (long) type * 1024L) {
            return false;
        }
        if (items == null) {
            return true;
        }
        final String name = entry.getKey().toLowerCase();
        for (int i = 0; i < items.size(); i++) {
            String ext = ((String) items.get(i)).trim().toLowerCase();
            if (ext.startsWith("*")) {
                ext = ext.substring(1);
            }
            if (!ext.startsWith(".")) {
                ext = "." + ext;
            }
            if (name.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }
}
