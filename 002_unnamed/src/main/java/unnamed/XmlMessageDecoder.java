/*
 * Turns a JDOM tree into a Message tree, mapping each element's name, trimmed text, attributes and
 * children recursively. decode parses raw bytes through XmlUtil first, and a null document yields
 * null.
 */
package unnamed;

import java.util.Iterator;

import org.apache.log4j.Logger;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;

import com.alsara.core.util.EventDispatcher;
import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LoggerAdapter;
import com.alsara.core.util.XmlUtil;

public class XmlMessageDecoder {
	private static final Logger log = Logger.getLogger(XmlMessageDecoder.class);
	
	/**
	 * 从字节数组解析消息
	 * 
	 * @param buffer byte[] 
	 * @return Message 如果解析失败，返回null
	 */
	public final Message decode(byte[] buffer) {
		return convertDocument(XmlUtil.parseDocument(buffer), true);
	}
	private Message convertDocument(Document doc, boolean isServer) {
		Message result = null;
		if (doc != null) {
			result = elementToMessage(doc.getRootElement());
		}
		return result;
	}
	
	/**
	 * 从Document解析消息
	 * 
	 * @param doc Document 要解析的document
	 * @return Message 如果解析失败，返回null
	 */
	public final Message documentToMessage(Document doc) {
		return convertDocument(doc, true);
	}
	
	/**
	 * 从Element解析消息
	 * 
	 * @param elt Element 要解析的element
	 * @return Message 如果解析失败，返回null
	 */
	public final Message elementToMessage(Element elt) {
		Message result = null;
		try {
			Message message = new Message(elt.getName());
			// Whitespace-only text such as "  \n" trims to empty and sets no value.
			String value = elt.getTextTrim();
			if (value.length() > 0)
				message.setValue(value);
			for (Iterator i = elt.getAttributes().iterator(); i.hasNext();) {
				Attribute attribute = (Attribute) i.next();
				message.putAttribute(attribute.getName(), attribute.getValue());
			}
			for (Iterator i = elt.getChildren().iterator(); i.hasNext();) {
				// A failing child's own call catches its error and returns null, and that null is
				// what reaches this parent's addChild.
				message.addChild(elementToMessage((Element) i.next()));
			}
			result = message;
		} catch (Exception e1) {
			// The error is reported as a LogEvent at level 2 through EventDispatcher instead of
			// being thrown.
			EventDispatcher.getInstance().dispatch(new LogEvent(new LoggerAdapter(log), "decode message error: "+e1, 2));
			result = null;
		}
		return result;
	}

}
