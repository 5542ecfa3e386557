/*
 * execute copies version, product, vendor, owner, key and cache flag from the path config's
 * current version info into a new LicenseInfo. It marks the copy as a trial with status 3,
 * publishes it through setVersionInfo and returns 3; reset does nothing.
 */
package unnamed;

import com.alsara.jchat.AppConfig;

public final class ServerStatusTask extends ResourceMessageBuilder {
  public final void reset() { }
  
  public final int execute() {
    PathConfig manager = AppConfig.getPathConfig();
    LicenseInfo license = manager.getVersionInfo();
    LicenseInfo status = new LicenseInfo();
    status.setRawVersion(license.getRawVersion());
    status.setProduct(license.getProduct());
    status.setStatus(3);
    status.setVendor(license.getVendor());
    status.setOwner(license.getOwner());
    status.setKey(license.getKey());
    status.setUseCache(license.isUseCache());
    status.setTrial(true);
    // Expiry is set to the current moment, so the published licence expires as soon as it is made.
    status.setExpiryTime(System.currentTimeMillis());
    setVersionInfo(status);
    return status.getStatus();
  }
}
