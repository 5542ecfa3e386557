package com.alsara.core.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URL;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Reads JDOM documents from files, class-path URLs, XML text and bytes, and writes them back to
 * files as indented UTF-8 XML. A file, URL or text that cannot be read or parsed throws an
 * unchecked exception carrying the cause; only parseDocument(byte[]) answers null instead.
 */
public final class XmlUtil {
	private static final Logger logger = Logger.getLogger(XmlUtil.class);

	private XmlUtil() {
	}

	public static Document read(File file) {
		try {
			return new SAXBuilder().build(file);
		} catch (JDOMException e) {
			throw new IllegalStateException(file + ": " + e.getMessage(), e);
		} catch (IOException e) {
			throw new IllegalStateException(file + ": " + e, e);
		}
	}

	public static Document read(URL url) {
		try {
			return new SAXBuilder().build(url);
		} catch (JDOMException e) {
			throw new IllegalStateException(url + ": " + e.getMessage(), e);
		} catch (IOException e) {
			throw new IllegalStateException(url + ": " + e, e);
		}
	}

	public static Document load(File file) {
		return read(file);
	}

	public static Document readDocument(File file) {
		return read(file);
	}

	public static Document parse(File file) {
		return read(file);
	}

	public static Document parseFile(File file) {
		return read(file);
	}

	/**
	 * @param xml the XML text itself
	 */
	public static Document parse(String xml) {
		try {
			return new SAXBuilder().build(new StringReader(xml));
		} catch (JDOMException e) {
			throw new IllegalStateException(e.getMessage(), e);
		} catch (IOException e) {
			throw new IllegalStateException(e.toString(), e);
		}
	}

	public static Document parseString(String xml) {
		return parse(xml);
	}

	/**
	 * @return the document, or null (logged at level 2) when the bytes are no well-formed XML
	 */
	public static Document parseDocument(byte[] data) {
		try {
			return new SAXBuilder().build(new ByteArrayInputStream(data));
		} catch (Exception e) {
			EventDispatcher.getInstance().dispatch(new LogEvent(new LoggerAdapter(logger), "parse xml error: " + e, 2));
			return null;
		}
	}

	/**
	 * Writes the document to the file at path, replacing it.
	 */
	public static void save(Document doc, String path) {
		XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat().setEncoding("UTF-8"));
		try {
			OutputStream out = new FileOutputStream(path);
			try {
				outputter.output(doc, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException(path + ": " + e, e);
		}
	}

	public static void write(Document doc, String path) {
		save(doc, path);
	}
}
