package unnamed;

/**
 * The demo edition, restricted to the reserved accounts (AppConfig.isReservedName). Nothing
 * creates it; like the unregistered state it holds no licence.
 */
public final class PolicyRequestHandler extends ResourceMessageBuilder {

	public final int execute() {
		LicenseInfo info = new LicenseInfo();
		info.setStatus(-1);
		setVersionInfo(info);
		return 0;
	}

	public final void reset() {
	}
}
