package unnamed;

import java.io.File;

import com.alsara.core.util.Base64Encoder;
import com.alsara.jchat.AppConfig;

public final class ProviderFactory {

	/** The configuration file path. */
	private static String	configPath;

	static {
		// Both parts are Base64-encoded before joining, so the existence check looks for the
		// encoded names, not the plain ones.
		configPath = Base64Encoder.encode(PathConfig.directory) + AppConfig.fileSeparator +
		Base64Encoder.encode(PathConfig.fileName);
	}

	/**
	 * Creates a resource message builder.
	 *
	 * @return the resource message builder
	 */
	public static ResourceMessageBuilder createProvider() {
		File configFile = new File(configPath);

		// Checked on every call. The builder type follows whether that file exists at that moment.
		if(configFile.exists()) {
			return new ChunkedStringDecoder();
		}

		return new ZipDocumentBuilder();
	}
}
