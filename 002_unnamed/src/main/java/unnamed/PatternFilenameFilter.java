/*
 * Accepts a file only when its whole name matches the pattern; the FileService argument is not
 * stored.
 */
package unnamed;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

final class PatternFilenameFilter implements FilenameFilter {
	private Pattern pattern;
	
	public PatternFilenameFilter(FileService context, Pattern p) {
		  this.pattern = p;
	}
  
	public final boolean accept(File dir, String name) {
		// matches() tests the entire name: with "log\d+\.txt", "log1.txt" passes but
		// "old-log1.txt" does not.
		return this.pattern.matcher(name).matches();
	}
}
