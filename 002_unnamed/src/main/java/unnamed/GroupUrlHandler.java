/*
 * Stores uploaded files under dataPath/<group>/<entry key>. It accepts requests only for a known
 * group whose settings flag is set, and refuses any group name or file key that resolves outside
 * its parent directory.
 */
package unnamed;

import java.io.File;
import java.io.IOException;

import org.apache.asyncweb.common.HttpRequest;

import com.alsara.jchat.AppConfig;

/**
 * 将上传的文件按组保存在数据目录下
 */
public final class GroupUrlHandler extends UploadHandler {

	public GroupUrlHandler(String dataPath, int size) {
		super(new MultipartParser(), new SizeLimit(size, null), dataPath);
	}

	@Override
	protected final boolean isAccessible(HttpRequest request) {
		boolean flag = false;
		// The "g" parameter is trimmed; an unknown group denies the upload.
		String name = request.getParameter("g").trim();
		ChatService group = null;
		if ((group = ChatService.lookup(name)) != null) {
			if (group.getSettings().getFlag()) {
				flag = true;
			}
		}
		return flag;
	}

	@Override
	protected final String resolveFilePath(HttpRequest request, UploadEntry e) {
		String groupName = request.getParameter("g").trim();
		StringBuffer sb = new StringBuffer();
		sb.append(dataPath).append(AppConfig.fileSeparator);
		String base = sb.toString();
		sb.append(groupName);
		String groupPath = sb.toString();
		// Canonical paths catch names like "../other" that resolve outside the data directory;
		// these throw IllegalArgumentException.
		if (!isInside(base, groupPath)) {
			throw new IllegalArgumentException("invalid group: " + groupName);
		}
		// The group directory is created only after its path has passed the containment check.
		ensureDataPath(groupPath);
		sb.append(AppConfig.fileSeparator).append(e.getKey());
		String filePath = sb.toString();
		if (!isInside(groupPath, filePath)) {
			throw new IllegalArgumentException("invalid file name: " + e.getKey());
		}
		return filePath;
	}

	private static boolean isInside(String base, String path) {
		try {
			String b = new File(base).getCanonicalPath();
			String p = new File(path).getCanonicalPath();
			// The trailing separator keeps "/data/ab/f" from counting as inside "/data/a"; an
			// IOException counts as outside.
			if (!b.endsWith(File.separator)) {
				b = b + File.separator;
			}
			return p.startsWith(b);
		} catch (IOException ex) {
			return false;
		}
	}
}
