/*
 * Clears the transcripts of one room for a bot staff, but only after checking that the message
 * arrived on that bot's own connection.
 */
package unnamed;

import org.apache.log4j.Logger;

import com.alsara.jchat.AppConfig;

/**
 * 处理Bot消息，清除指定房间的记录
 */
public final class BotMessageHandler3 implements MessageHandler {
	private static Logger log = Logger
			.getLogger(BotMessageHandler4.class);

	public final void handle(ClientSession session, Object message) {
		Message msg = (Message) message;
		int botId = Integer.parseInt(msg.getAttribute("t").getValue());
		StaffSession bot = null;
		// The bot is found by the numeric type in "t"; a message from any other session is logged
		// and dropped without closing it.
		if ((bot = AppConfig.findStaffByType(botId)) == null
				|| !bot.getConnection().equals(session)) {
			log.error("Invalid bot message -- personal info, connection close");
			return;
		}
		TranscriptBucket bucket = null;
		if ((bucket = bot.findRoom(msg.getAttribute("msgr").getValue())) != null) {
			bucket.clearTranscripts();
		}
	}
}
