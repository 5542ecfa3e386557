package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.Inflater;

import org.apache.mina.common.IoBuffer;
import org.junit.Test;

public class MessageTest {
	static final String XML = "<ClientTalk sid=\"1\" msg=\"hi\"><x></x></ClientTalk>";

	static String text(IoBuffer buffer) {
		byte[] bytes = new byte[buffer.remaining()];
		buffer.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	@Test
	public void parsedAndWrittenBackGivesTheSameElement() {
		Message m = Services.getInstance().getCache().decode("<ClientTalk sid=\"1\" msg=\"hi\"><x/></ClientTalk>".getBytes(StandardCharsets.UTF_8));
		assertEquals(XML, m.toString());
		String wire = text(m.getInflatedBuffer());
		assertEquals(XML + "\0", wire);
		assertEquals(XML, Services.getInstance().getCache().decode(XML.getBytes(StandardCharsets.UTF_8)).toString());
	}

	@Test
	public void cloneIsDeep() {
		Message m = Services.getInstance().getCache().decode(XML.getBytes(StandardCharsets.UTF_8));
		Message copy = m.clone();
		copy.getChild("x").putAttribute("y", "2");
		copy.getAttribute("msg").setValue("changed");
		assertEquals(XML, m.toString());
	}

	@Test
	public void deflatedBufferIsLengthCrLfBase64OfZlibAndAZeroByte() throws Exception {
		Message m = Services.getInstance().getCache().decode(XML.getBytes(StandardCharsets.UTF_8));
		String wire = text(m.getDeflatedBuffer());
		assertEquals('\0', wire.charAt(wire.length() - 1));
		String[] frame = wire.substring(0, wire.length() - 1).split("\r\n");
		assertEquals(Integer.parseInt(frame[0]), frame[1].length());
		Inflater inflater = new Inflater();
		inflater.setInput(Base64.getDecoder().decode(frame[1]));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[256];
		while (!inflater.finished()) out.write(chunk, 0, inflater.inflate(chunk));
		assertEquals(XML, new String(out.toByteArray(), StandardCharsets.UTF_8));
	}
}
