package unnamed;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;

import org.jdom.Comment;
import org.jdom.Document;
import org.jdom.Element;

import com.alsara.core.util.Base64Encoder;

/**
 * Write out the message in XML protocol
 *
 * @see Message
 * @see NameValuePair
 * @see ByteBuffer
 *
 */
public final class XmlWriter {
    /**
     * utf8 character set
     */
    private static final Charset utf8 = Charset.forName("utf-8");
    private static final byte[] crlf = new byte[]{(byte) 13, (byte) 10};

    /**
     * escape xml message from client side
     * @param msg {@link String}
     * @return {@link String}
     */
    private static String escapeXml(String msg) {
        StringBuffer s = new StringBuffer();
        for(int i = 0, size = msg.length(); i < size; i++) {
            char c = msg.charAt(i);
            switch(c) {
                case '<':
                    s.append("&lt;");
                    break;
                case '>':
                    s.append("&gt;");
                    break;
                case '&':
                    s.append("&amp;");
                    break;
                case '"':
                    s.append("&quot;");
                    break;
                case 10:
                    s.append('\n');
                    break;
                case 13:
                    s.append('\r');
                    break;
                default:
                    s.append(c);
                    break;
            }
        }
        return s.toString();
    }

    /**
     *
     * @param message {@link Message}
     * @return jdom {@link Document}
     */
    public final Document toDocument(Message message) {
        return new Document(toElement(message));
    }

    /**
     * Decode the bytebuffer to string
     * @param buffer {@link ByteBuffer}
     * @return {@link String}
     */
    public static String decodeUtf8(ByteBuffer buffer) {
        return utf8.decode(buffer).toString();
    }

    /**
     * Append the terminator
     *
     * @param buffer {@link ByteBuffer}
     * @return buffer {@link ByteBuffer}
     */
    public static ByteBuffer appendNullTerminator(ByteBuffer buffer) {
        ByteBuffer ret = ByteBuffer.allocate(buffer.limit() + 1);
        ret.put(buffer);
        ret.put((byte) 0);
        return ret;
    }

    /**
     * Encode the buffer and frame it with its length
     *
     * @param buffer {@link ByteBuffer}
     * @return the encoded length as text, followed by crlf and the encoded content
     */
    public static ByteBuffer frameCompressed(ByteBuffer buffer) {
        byte[] data = Base64Encoder.encode(buffer.array());
        byte[] lenData = String.valueOf(data.length).getBytes();
        ByteBuffer ret = ByteBuffer.allocate(lenData.length + crlf.length + data.length);
        ret.put(lenData);
        ret.put(crlf);
        ret.put(data);
        return ret;
    }

    /**
     * Convert a {@link Message} to String in UTF-8
     * @param message definition of the type see {@link Message}
     * @return {@link ByteBuffer}
     */
    public final ByteBuffer toUtf8Bytes(Message message) {
        ByteBuffer ret = utf8.encode(buildXmlString(message).toString());
        return ret;
    }

    private StringBuffer buildXmlString(Message message) {
        StringBuffer s = new StringBuffer();
        s.append("<");
        s.append(message.getName());
        List attrs = message.getAttributes();
        for(Iterator itr = attrs.iterator(); itr.hasNext(); ) {
            NameValuePair pair = (NameValuePair) itr.next();
            s.append(" ");
            s.append(pair.getName());
            s.append("=\"");
            s.append(escapeXml(pair.getValue()));
            s.append("\"");
        }
        s.append(">");
        if(message.getValue().length() > 0) {
            s.append(escapeXml(message.getValue()));
        }
        for(Iterator itr = message.getChildren().iterator(); itr.hasNext(); ) {
            Message child = (Message) itr.next();
            s.append(buildXmlString(child));
        }
        s.append("</");
        s.append(message.getName());
        s.append(">");
        return s;
    }

    /**
     * Convert a {@link Message} into {@link Element}
     * @param message {@link Message}
     * @return {@link Element}
     */
    public final Element toElement(Message message) {
        Element parent = new Element(message.getName());
        String data = message.getValue();
        if(data.length() > 0) {
            parent.setText(data);
        }
        List attrs = message.getAttributes();
        for(int i = 0; i < attrs.size(); i++) {
            NameValuePair pair = (NameValuePair) attrs.get(i);
            parent.setAttribute(pair.getName(), pair.getValue());
        }
        for(Iterator itr = message.getChildren().iterator(); itr.hasNext();) {
            Message child = (Message) itr.next();
            if(child.getSourceTag().length()>0){
            	parent.addContent(new Comment(child.getSourceTag()));
            }
            parent.addContent(toElement(child));
        }
        return parent;
    }
}
