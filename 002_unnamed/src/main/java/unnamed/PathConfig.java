package unnamed;

/**
 * The provider of the licence state the server runs in (AppConfig.provider): ZipDocumentBuilder
 * when there is no licence file, ChunkedStringDecoder when there is one. The licence file lies at
 * Base64(directory) + separator + Base64(fileName), relative to the working directory.
 */
public interface PathConfig {

	String directory = "etc";

	String fileName = "license";

	/**
	 * Reads and checks the licence and returns its status; -1 to -4 are refusals.
	 */
	int execute();

	/**
	 * Invalidates the licence the provider was read from.
	 */
	void reset();

	LicenseInfo getVersionInfo();

	void setVersionInfo(LicenseInfo versionInfo);

	/**
	 * Puts the licence attributes the clients read on msg.
	 */
	Message fillMessage(Message msg, LicenseInfo info);
}
