package unnamed;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;

/**
 * One licence as AuthSession reads it from the licence file (the attribute each value comes from
 * is named beside it), or the unregistered state's empty one, and the per-group copy a hosted
 * group gets (ServerStatusTask). The status is the edition the server runs as ("vt": 3 hosted,
 * -1 none); the module flags and the seat count are what the groups may use.
 */
public final class LicenseInfo {

	private int status;
	private String serial = "";
	private String vendor = "";          // id
	private String owner = "";           // e
	private String key = "";             // d
	private String rawVersion = "";      // mjv
	private String product = "";         // mnv
	private long checkInterval;          // dr
	private boolean trial;               // aav
	private long expiryTime;             // rd
	private int maxSeats;                // seat, 0 means no limit
	private boolean databaseIntegrated;  // eidb
	private boolean proactiveInvitation; // epci
	private boolean reportEnabled;       // er
	private boolean remoteAdministration; // era
	private boolean encryptEnabled;      // ee
	private boolean adEnabled;           // ead
	private boolean fileTransferEnabled; // file
	private boolean skypeEnabled;        // esp
	private boolean avEnabled;
	// the server addresses the licence is bound to (asipl)
	private List<String> modules = new ArrayList<String>();
	private boolean useCache;
	private boolean forced;
	private String customerName = "";    // m, from the licence server

	// a hosted group's account
	private String email = "";
	private String domain = "";
	private String username = "";
	private boolean demoHost;
	private long startTime;
	private long expireTime;

	public final int getStatus() {
		return status;
	}

	public final void setStatus(int status) {
		this.status = status;
	}

	public final String getSerial() {
		return serial;
	}

	public final void setSerial(String serial) {
		this.serial = serial;
	}

	/**
	 * The serial with all but its last four characters replaced by '*'.
	 */
	public final String getMaskedSerial() {
		if (serial == null) {
			return "";
		}
		StringBuilder masked = new StringBuilder();
		for (int i = 0; i < serial.length(); i++) {
			masked.append(i < serial.length() - 4 ? '*' : serial.charAt(i));
		}
		return masked.toString();
	}

	public final String getVendor() {
		return vendor;
	}

	public final void setVendor(String vendor) {
		this.vendor = vendor;
	}

	/**
	 * The licence holder's address, also the sender of a hosted group's notices.
	 */
	public final String getOwner() {
		return owner;
	}

	public final void setOwner(String owner) {
		this.owner = owner;
	}

	public final String getKey() {
		return key;
	}

	public final void setKey(String key) {
		this.key = key;
	}

	public final String getRawVersion() {
		return rawVersion;
	}

	public final void setRawVersion(String rawVersion) {
		this.rawVersion = rawVersion;
	}

	public final String getProduct() {
		return product;
	}

	public final void setProduct(String product) {
		this.product = product;
	}

	public final long getCheckInterval() {
		return checkInterval;
	}

	public final void setCheckInterval(long checkInterval) {
		this.checkInterval = checkInterval;
	}

	public final boolean isTrial() {
		return trial;
	}

	public final void setTrial(boolean trial) {
		this.trial = trial;
	}

	public final long getExpiryTime() {
		return expiryTime;
	}

	public final void setExpiryTime(long expiryTime) {
		this.expiryTime = expiryTime;
	}

	/**
	 * True once an expiry time is set and has passed.
	 */
	public final boolean isExpired() {
		return expiryTime > 0L && System.currentTimeMillis() > expiryTime;
	}

	public final int getMaxSeats() {
		return maxSeats;
	}

	public final void setMaxSeats(int maxSeats) {
		this.maxSeats = maxSeats;
	}

	public final boolean isDatabaseIntegrated() {
		return databaseIntegrated;
	}

	public final void setDatabaseIntegrated(boolean databaseIntegrated) {
		this.databaseIntegrated = databaseIntegrated;
	}

	public final boolean isProactiveInvitation() {
		return proactiveInvitation;
	}

	public final void setProactiveInvitation(boolean proactiveInvitation) {
		this.proactiveInvitation = proactiveInvitation;
	}

	public final boolean isReportEnabled() {
		return reportEnabled;
	}

	public final void setReportEnabled(boolean reportEnabled) {
		this.reportEnabled = reportEnabled;
	}

	public final boolean isRemoteAdministration() {
		return remoteAdministration;
	}

	public final void setRemoteAdministration(boolean remoteAdministration) {
		this.remoteAdministration = remoteAdministration;
	}

	public final boolean isEncryptEnabled() {
		return encryptEnabled;
	}

	public final void setEncryptEnabled(boolean encryptEnabled) {
		this.encryptEnabled = encryptEnabled;
	}

	public final boolean isAdEnabled() {
		return adEnabled;
	}

	public final void setAdEnabled(boolean adEnabled) {
		this.adEnabled = adEnabled;
	}

	public final boolean isFileTransferEnabled() {
		return fileTransferEnabled;
	}

	public final void setFileTransferEnabled(boolean fileTransferEnabled) {
		this.fileTransferEnabled = fileTransferEnabled;
	}

	public final boolean isSkypeEnabled() {
		return skypeEnabled;
	}

	public final void setSkypeEnabled(boolean skypeEnabled) {
		this.skypeEnabled = skypeEnabled;
	}

	public final boolean isAvEnabled() {
		return avEnabled;
	}

	public final void setAvEnabled(boolean avEnabled) {
		this.avEnabled = avEnabled;
	}

	public final void addModule(String address) {
		modules.add(address);
	}

	public final boolean hasModule(String address) {
		return modules.contains(address);
	}

	public final int getModuleCount() {
		return modules.size();
	}

	public final boolean isUseCache() {
		return useCache;
	}

	public final void setUseCache(boolean useCache) {
		this.useCache = useCache;
	}

	public final void setForced(boolean forced) {
		this.forced = forced;
	}

	public final String getCustomerName() {
		return customerName;
	}

	public final void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public final void setEmail(String email) {
		this.email = email;
	}

	public final String getDomain() {
		return domain;
	}

	public final void setDomain(String domain) {
		this.domain = domain;
	}

	public final String getUsername() {
		return username;
	}

	public final void setUsername(String username) {
		this.username = username;
	}

	public final boolean isDemoHost() {
		return demoHost;
	}

	public final void setDemoHost(boolean demoHost) {
		this.demoHost = demoHost;
	}

	public final void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public final void setExpireTime(long expireTime) {
		this.expireTime = expireTime;
	}

	/**
	 * The notice mailed when a demo host expires, etc/host_expired.vm merged with this licence
	 * as "host". A null template or a failed merge gives "", and then no mail is sent.
	 */
	public final String buildExpiredNotice(Template template) {
		String result = "";
		if (template != null) {
			try {
				VelocityContext context = new VelocityContext();
				context.put("host", this);
				StringWriter sw = new StringWriter();
				template.merge(context, sw);
				result = sw.toString();
			} catch (Exception e) {
				result = "";
			}
		}
		return result;
	}
}
