package unnamed;

import java.util.ArrayList;

/**
 * File transfer settings.
 */
public final class FileTransferSettings extends FlagHolder {

  /**
   * File upload path
   */
  private String uploadPath;
  /**
   * File download path
   */
  private String downloadPath;
  /**
   * Max file size to transfer
   */
  private int maxFileSize;
  /**
   * File permissions
   */
  private String permissions;
  /**
   * List of allowed file extensions
   */
  private String allowedExtensions;

  public FileTransferSettings() {
    this(false, "", "", 1024, "11", "*.*");
  }

  /**
   * Constructor that accepts the properties to store.
   */
  public FileTransferSettings(final boolean value, final String uploadDirectory, 
      final String downloadDirectory, final int maxFileSize, final String publicPermission, 
      final String extensions) {
    uploadPath = "";
    downloadPath = "";
    this.maxFileSize = 1024;
    permissions = "11";
    allowedExtensions = "*.*";

    setFlag(value);
    uploadPath = uploadDirectory;
    downloadPath = downloadDirectory;
    this.maxFileSize = maxFileSize;
    permissions = publicPermission;
    allowedExtensions = extensions;

    boolean allowAll = false;
    final ArrayList list = new ArrayList();
    final String[] ae = allowedExtensions.split(",");
    for (int i = 0; i < ae.length; i++) {
      final String ext = ae[i].trim();
      if (ext.equals("*") || ext.equals("*.*")) {
        allowAll = true;
        break;
      }
      list.add(ext);
    }
    if (allowAll) {
      new SizeLimit(this.maxFileSize, null);
    } else {
      new SizeLimit(this.maxFileSize, list);
    }
  }

  /**
   * @return Returns the maxFileSize.
   */
  public final int getMaxFileSize() {
    return maxFileSize;
  }

  /**
   * @return Returns the permissions.
   */
  public final String getPermissions() {
    return permissions;
  }
  /**
   * @return Returns the uploadPath.
   */
  public final String getUploadPath() {
    return uploadPath;
  }

  /**
   * @return Returns the downloadPath.
   */
  public final String getDownloadPath() {
    return downloadPath;
  }

  /**
   * @return Returns the allowedExtensions.
   */
  public final String getAllowedExtensions() {
    return allowedExtensions;
  }

  public final Message buildReport() {
    final Message report = new Message("FT");
    report.putAttribute("e", getFlag() ? "1" : "0");
    report.putAttribute("uu", uploadPath);
    report.putAttribute("du", downloadPath);
    report.putAttribute("mfs", String.valueOf(maxFileSize));
    report.putAttribute("p", permissions);
    report.putAttribute("ae", allowedExtensions);
    return report;
  }
}
