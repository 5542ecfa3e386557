/*
 * Chat group whose live-status path is built from a fixed directory, the group's name and
 * live_status.js, joined with AppConfig.fileSeparator.
 */
package unnamed;

import com.alsara.jchat.AppConfig;

public final class LiveStatusSite extends ChatService {

	public LiveStatusSite(String groupName) {
		super(groupName);
	}

	@Override
	public final void setLiveStatusPath(String str) {
		liveStatusPath = new StringBuilder("/home/webuser/chathost.example/htdocs/html").append(AppConfig.fileSeparator).append(getGroupName()).append(AppConfig.fileSeparator).append("live_status.js").toString();

	}

}
