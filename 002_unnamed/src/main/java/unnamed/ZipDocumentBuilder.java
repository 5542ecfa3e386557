package unnamed;

/**
 * The unregistered state, taken when there is no licence file: it holds no licence (status -1,
 * so the clients get no licence details) and is accepted by AppConfig.validateProvider. In this
 * state "U2F" (SaveServerNameHandler) offers to register a serial, which only a licence file that
 * passes ChunkedStringDecoder turns into a licence.
 */
public final class ZipDocumentBuilder extends ResourceMessageBuilder {

	public final int execute() {
		LicenseInfo info = new LicenseInfo();
		info.setStatus(-1);
		// every module on, as ChatServerBootstrap gives the groups; set here, as a group reads them before that
		info.setDatabaseIntegrated(true);
		info.setProactiveInvitation(true);
		info.setReportEnabled(true);
		info.setRemoteAdministration(true);
		info.setEncryptEnabled(true);
		info.setAdEnabled(true);
		info.setSkypeEnabled(true);
		info.setFileTransferEnabled(true);
		setVersionInfo(info);
		return 0;
	}

	/**
	 * There is no licence file to invalidate.
	 */
	public final void reset() {
	}
}
