package unnamed;

/**
 * Hands out the shared message parser and writer.
 *
 * @see XmlMessageDecoder
 * @see XmlWriter
 */
public final class Services {
	private final XmlMessageDecoder cache = new XmlMessageDecoder();
	private final XmlWriter codec = new XmlWriter();

	Services() {
	}

	public static Services getInstance() {
		return ConstantsHolder.manager;
	}

	/**
	 * @return the parser from bytes, documents and elements to messages
	 */
	public final XmlMessageDecoder getCache() {
		return cache;
	}

	/**
	 * @return the writer from messages to XML
	 */
	public final XmlWriter getCodec() {
		return codec;
	}
}
