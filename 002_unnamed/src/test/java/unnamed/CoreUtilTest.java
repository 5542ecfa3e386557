package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.jdom.Document;
import org.jdom.output.XMLOutputter;
import org.junit.Test;

import com.alsara.core.util.EventDispatcher;
import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LoggerAdapter;
import com.alsara.core.util.PasswordEncoder;
import com.alsara.core.util.XmlUtil;

/** The core util rules the jobs rest on. */
public class CoreUtilTest {

	@Test
	public void settingsSavedAndReadBackAreTheSameDocument() throws Exception {
		Document settings = XmlUtil.read(new File("etc/lhserver.xml"));
		settings.getRootElement().getChild("Mail-smtp-server").getChild("auth-user").setText("müller ünd 王");
		File copy = File.createTempFile("lhserver", ".xml");
		try {
			XmlUtil.save(settings, copy.getPath());
			XMLOutputter out = new XMLOutputter();
			assertEquals(out.outputString(settings), out.outputString(XmlUtil.read(copy)));
		} finally {
			copy.delete();
		}
		assertNull(XmlUtil.parseDocument("<lhserver>".getBytes("UTF-8")));
	}

	@Test
	public void storedPasswordsAreTheMd5HexOfTheirUtf8Bytes() {
		PasswordEncoder encoder = new PasswordEncoder();
		assertEquals("8fe4c11451281c094a6578e6ddbf5eed", encoder.encode("pw", "UTF-8"));
		assertEquals("12841e4ba5e37d2fbfc78458c6714ade", encoder.encode("pässwörd", "UTF-8"));
		assertEquals("02e74f10e0327ad868d138f2b4fdd6f0", encoder.encode("27", "UTF-8"));
	}

	@Test
	public void aDispatchedEventEndsInItsLoggerAtItsLevel() {
		Logger logger = Logger.getLogger("CoreUtilTest");
		final List<String> seen = new ArrayList<String>();
		logger.addAppender(new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				seen.add(event.getLevel() + " " + event.getMessage());
			}
			public void close() {
			}
			public boolean requiresLayout() {
				return false;
			}
		});
		logger.setLevel(Level.DEBUG);
		for (int level = 0; level < 4; level++) {
			EventDispatcher.getInstance().dispatch(new LogEvent(new LoggerAdapter(logger), "event " + level, level));
		}
		assertEquals("[WARN event 0, INFO event 1, ERROR event 2, DEBUG event 3]", seen.toString());
	}
}
