package unnamed;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.Deflater;

import org.apache.mina.common.IoBuffer;

/**
 * A mutable XML element: every command and reply travels as one. Attributes keep their order,
 * a value of the same name is replaced in place.
 *
 * @see NameValuePair
 * @see XmlWriter
 * @see XmlMessageDecoder
 */
public class Message implements Cloneable {
	private String name;
	private String value = "";
	private String sourceTag = "";
	private ArrayList<NameValuePair> attributes = new ArrayList<NameValuePair>();
	private ArrayList<Message> children = new ArrayList<Message>();

	/**
	 * @param name the element name (the command)
	 */
	public Message(String name) {
		this.name = name;
	}

	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the text of the element, "" when it has none
	 */
	public final String getValue() {
		return value;
	}

	public final void setValue(String value) {
		this.value = value;
	}

	/**
	 * @return the comment written before this element, "" when it has none
	 */
	public final String getSourceTag() {
		return sourceTag;
	}

	/**
	 * Sets the attribute, replacing the value of an attribute of the same name.
	 *
	 * @return this message
	 */
	public final Message putAttribute(String name, String value) {
		NameValuePair pair = getAttribute(name);
		if (pair != null) {
			pair.setValue(value);
		} else {
			attributes.add(new NameValuePair(name, value));
		}
		return this;
	}

	/**
	 * Same as {@link #putAttribute(String, String)}.
	 */
	public final Message addAttribute(String name, String value) {
		return putAttribute(name, value);
	}

	/**
	 * @return the attribute of that name, or null
	 */
	public final NameValuePair getAttribute(String name) {
		for (Iterator<NameValuePair> itr = attributes.iterator(); itr.hasNext();) {
			NameValuePair pair = itr.next();
			if (pair.getName().equals(name)) {
				return pair;
			}
		}
		return null;
	}

	/**
	 * @return the attributes as {@link NameValuePair}s, in order
	 */
	public final List<NameValuePair> getAttributes() {
		return attributes;
	}

	public final void removeAttribute(String name) {
		NameValuePair pair = getAttribute(name);
		if (pair != null) {
			attributes.remove(pair);
		}
	}

	/**
	 * Appends a child element; null is ignored.
	 */
	public final void addChild(Message child) {
		if (child != null) {
			children.add(child);
		}
	}

	/**
	 * @return the first child of that name, or null
	 */
	public final Message getChild(String name) {
		for (Iterator<Message> itr = children.iterator(); itr.hasNext();) {
			Message child = itr.next();
			if (child.getName().equals(name)) {
				return child;
			}
		}
		return null;
	}

	/**
	 * @return the child elements, in order
	 */
	public final List<Message> getChildren() {
		return children;
	}

	/**
	 * @return the children of that name, or null when there is none
	 */
	public final List<Message> getChildrenNamed(String name) {
		List<Message> ret = null;
		for (Iterator<Message> itr = children.iterator(); itr.hasNext();) {
			Message child = itr.next();
			if (child.getName().equals(name)) {
				if (ret == null) {
					ret = new ArrayList<Message>();
				}
				ret.add(child);
			}
		}
		return ret;
	}

	/**
	 * Removes every child of that name.
	 */
	public final void removeChild(String name) {
		for (Iterator<Message> itr = children.iterator(); itr.hasNext();) {
			if (itr.next().getName().equals(name)) {
				itr.remove();
			}
		}
	}

	/**
	 * Removes all children.
	 */
	public final void drainChildren() {
		children.clear();
	}

	/**
	 * @return a deep copy: attributes and children are copied too
	 */
	@Override
	public Message clone() {
		Message copy = new Message(name);
		copy.value = value;
		copy.sourceTag = sourceTag;
		for (Iterator<NameValuePair> itr = attributes.iterator(); itr.hasNext();) {
			NameValuePair pair = itr.next();
			copy.attributes.add(new NameValuePair(pair.getName(), pair.getValue()));
		}
		for (Iterator<Message> itr = children.iterator(); itr.hasNext();) {
			copy.children.add(itr.next().clone());
		}
		return copy;
	}

	/**
	 * @return the UTF-8 XML followed by a 0 byte, ready to be written
	 */
	public final IoBuffer getInflatedBuffer() {
		ByteBuffer buffer = XmlWriter.appendNullTerminator(Services.getInstance().getCodec().toUtf8Bytes(this));
		buffer.flip();
		return IoBuffer.wrap(buffer);
	}

	/**
	 * @return the UTF-8 XML compressed with zlib, framed by {@link XmlWriter#frameCompressed(ByteBuffer)},
	 *         followed by a 0 byte, ready to be written
	 */
	public final IoBuffer getDeflatedBuffer() {
		ByteBuffer xml = Services.getInstance().getCodec().toUtf8Bytes(this);
		byte[] data = new byte[xml.remaining()];
		xml.get(data);
		Deflater deflater = new Deflater();
		deflater.setInput(data);
		deflater.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
		byte[] chunk = new byte[1024];
		while (!deflater.finished()) {
			out.write(chunk, 0, deflater.deflate(chunk));
		}
		deflater.end();
		ByteBuffer framed = XmlWriter.frameCompressed(ByteBuffer.wrap(out.toByteArray()));
		framed.flip();
		ByteBuffer buffer = XmlWriter.appendNullTerminator(framed);
		buffer.flip();
		return IoBuffer.wrap(buffer);
	}

	/**
	 * @return the XML text of this element
	 */
	@Override
	public String toString() {
		return XmlWriter.decodeUtf8(Services.getInstance().getCodec().toUtf8Bytes(this));
	}
}
