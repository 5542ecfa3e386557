package unnamed;

import com.alsara.jchat.metadata.Transcript;

/**
 * Answers a staff or admin "Search" with one page of the group's transcripts, the staff side of
 * BS / BSD. The hits are kept on the sender's client, where "Plain" looks them up by sid.
 */
public class SearchHandler extends AbstractClientMessageHandler {

	@Override
	public final void handle(ClientSession session, Object arg) {
		Message msg = (Message) arg;
		ChatClient client = findUser(session, arg);
		if (client == null || !client.isStaff()) {
			return;
		}
		ChatService group = client.getGroupRef();
		// As in BS / BSD, "s" is the begin date, the end date and the keywords, split on spaces, and
		// "p" is the one-based page. Dates that don't parse get the request back with r=1.
		String[] s = msg.getAttribute("s").getValue().split(" ", 3);
		int page = Integer.parseInt(msg.getAttribute("p").getValue()) - 1;
		KeyWordsHolder condition = new KeyWordsHolder();
		try {
			condition.setBeginDate(group.getFilter().getDateFormat().parse(s[0]).getTime());
			// The whole end day is included.
			condition.setEndDate(group.getFilter().getDateFormat().parse(s[1]).getTime() + 86400000L);
		} catch (Exception e) {
			client.getConnection().send(msg.clone().putAttribute("r", "1"));
			return;
		}
		condition.setGroupId(group.getGroupId());
		condition.setKeyWords(s.length > 2 ? s[2].trim() : "");
		// The database pages by 20, live-help and tel transcripts each from its own offset.
		condition.setLHHistodyNumber(page * 20);
		condition.setSkypeHistoryNumber(page * 20);
		Message response = new Message("Search");
		response.putAttribute("tp", String.valueOf(group.getDatabase().countMatching(condition)));
		response.putAttribute("pn", String.valueOf(page));
		response.putAttribute("rp", String.valueOf(20));
		Transcript[] transcripts = group.getDatabase().searchMatching(condition);
		for (int i = 0; i < transcripts.length; i++) {
			Transcript transcript = transcripts[i];
			client.addTranscript(transcript);
			response.addChild(TranscriptSearchHandler2.transcriptItem(transcript));
		}
		client.getConnection().send(response);
	}
}
