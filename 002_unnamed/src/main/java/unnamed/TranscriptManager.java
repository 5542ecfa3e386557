/*
 * Serves as the group's ChatEventAdapter by handing almost every storage call, unchanged, to a
 * LiveHelpDao built on the AppConfig connector. A second LiveHelpDao, built on the group's session
 * manager, checks passwords and is what getConfig returns; an HttpPasswordAuth checks passwords
 * instead when the group count is 4; a TranscriptSearcher serves searches whose condition is a
 * MessageSearchFilter. The constructor binds all four helpers to the same ChatService. Only
 * onAuthResult, onTranscript and searchTranscripts hold logic of their own.
 */
package unnamed;

import com.alsara.jchat.AppConfig;
import com.alsara.jchat.metadata.Transcript;
import com.alsara.jchat.metadata.TranscriptSearchCondition;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

public class TranscriptManager extends ChatEventAdapter{
	
	//Data Access Objects
	private final Logger logger = Logger.getLogger(TranscriptManager.class);
	/**
	 * Target of every pass-through call; backed by AppConfig.getConnector().
	 */
	private LiveHelpDao transcriptDao;
	
	/**
	 * Used only by searchTranscripts, for MessageSearchFilter conditions.
	 */
	private TranscriptSearcher searchStore;
	/**
	 * Backed by the group's session manager; checks passwords when the group count is neither 0
	 * nor 4, and is returned by getConfig.
	 */
	private LiveHelpDao sessionDao;
	/**
	 * Checks passwords when the group count is 4.
	 */
	private HttpPasswordAuth groupStore;
	
	public TranscriptManager(ChatService aGroup) {
		// Each helper gets setGroup(aGroup) right after it is created, so all of them act on the
		// group this adapter serves.
		this.setGroup(aGroup);
		this.transcriptDao = new LiveHelpDao(AppConfig.getConnector());
		this.transcriptDao.setGroup(aGroup);	
		this.sessionDao = new LiveHelpDao(aGroup.getSessionManager());
		this.sessionDao.setGroup(aGroup);
		this.groupStore = new HttpPasswordAuth();
		this.groupStore.setGroup(aGroup);
		this.searchStore = new TranscriptSearcher();
		this.searchStore.setGroup(aGroup);
	}
	
	/**
	 * Works out an authentication code for aAccount and sends it over aCodec as a new ReplyStatus,
	 * unless the password check is handed to groupStore or sessionDao with null in place of
	 * aReply.
	 */
	@Override
	public final void onAuthResult(ReplyStatus aReply, String aAccount,
			String aPassword, boolean aSilent, HttpSession aCodec) {		
		
		ChatService group = getGroup();
		ReplyStatus status = new ReplyStatus();
		status.setCode(3);
		// Checks run in this order: an empty account gives 4, an invalid name 9; a banned account
		// gives 7 with a password, and without one 9 if the group is enabled or 6 if not.
		if (aAccount.equals("")) {
			status.setCode(4);
		} else if (!ChatService.isValidName(aAccount)) {
			status.setCode(9);
		} else if (group.isBannedUser(aAccount)) {
			if (aPassword.equals("")) {
				if (group.isEnabled()) {
					status.setCode(9);
				} else {
					status.setCode(6);
				}
			} else {
				status.setCode(7);
			}
		} else if (group.isEnabled() || aPassword.length() != 0){
			// Code 0 is granted with no password check when the group count is 0 or no password
			// was given; an enabled group with count 2 and password "x" goes to sessionDao.
			if (getGroup().getCount() == 0 || aPassword.length() == 0) {
				status.setCode(0);
			} else {	
				if (getGroup().getCount() == 4) this.groupStore.onAuthResult(null, aAccount, aPassword, aSilent, aCodec);
				else this.sessionDao.onAuthResult(null, aAccount, aPassword, aSilent, aCodec);
				// Returning skips the send below, so no status is sent from here for a delegated
				// check.
				return;
			}
		} else {
			status.setCode(6);
		}
		aCodec.send(status);
	}
	
	/**
	 * From here to onSlotEvent, and for every later method but onTranscript, getConfig and
	 * searchTranscripts, the arguments go to transcriptDao in the same order and its result comes
	 * back unchanged.
	 */
	@Override
	public final int onChatMessage(int aGroupId, String aContent, String aClient, String aStaff, 
			long aTime, long aEndTime, String aLiveId) {
		return transcriptDao.onChatMessage(aGroupId, aContent, aClient, aStaff, aTime, aEndTime, aLiveId);
	}
	
	@Override
	public final boolean onChatSession(int aGroupId, String aClient, long aTime, long aEndTime, String aContent) {
		return transcriptDao.onChatSession(aGroupId, aClient, aTime, aEndTime, aContent);
	}
	
	@Override
	public final int onAgentEvent(int aGroupId, String aRouter, int aType, String aUserId, long aTime) {
		return transcriptDao.onAgentEvent(aGroupId, aRouter, aType, aUserId, aTime);
	}

	@Override
	public final int onAgentStatus(int aGroupId, String aUserId, int aType, String aRouter, long aTime) {
		return transcriptDao.onAgentStatus(aGroupId, aUserId,aType,aRouter,aTime);
	}

	/**
	 * Its parameter types match the room-creation call in ManagerDepartmentHandler, which reads a
	 * positive result from saveConfig as the new room id.
	 */
	@Override
	public final int saveConfig(int aGroupId, String aUserId, boolean aOn, boolean aTimestamp, String aLang,
			boolean aCallback, boolean aIpLoc, int aDays, boolean aNewUser, String aPass, String aUrl, boolean aAuto) {
		return transcriptDao.saveConfig(aGroupId,aUserId,aOn,aTimestamp,aLang,aCallback,aIpLoc,aDays,aNewUser,aPass,aUrl,aAuto);
	}

	@Override
	public final boolean onGroupEvent(int aGroupId, int aType, String aUserId, long aTime, int aAgent, String aRouter) {
		return transcriptDao.onGroupEvent(aGroupId,aType,aUserId,aTime,aAgent,aRouter);
	}

	@Override
	public final boolean onGroupStatus(int aGroupId, int aType, String aAgent, long aTime, int aRouter, String aUserId) {
		return transcriptDao.onGroupStatus(aGroupId, aType, aAgent, aTime, aRouter, aUserId);
	}

	/**
	 * Counts are not cached here; each call reaches transcriptDao.
	 */
	@Override
	public final int countByName(int aGroupId, String aUserId) {
		return transcriptDao.countByName(aGroupId, aUserId);
	}

	@Override
	public final int countByGroup(int aGroupId, int aType, String aUserId) {
		return transcriptDao.countByGroup(aGroupId, aType, aUserId);
	}

	@Override
	public final int onRouteEvent(int aGroupId, String aUserId, String aRouter, String aExtra, int aLiveId, int aAgent, long aTime, long aStatus, String aKey) {
		return transcriptDao.onRouteEvent(aGroupId, aUserId, aRouter, aExtra, aLiveId, aAgent, aTime, aStatus, aKey);
	}

	@Override
	public final boolean onQueueEvent(int aGroupId, String aArg, long aStart, long aContent, String aUserId, int aKey, int aLang, long aTimestamp) {
		return transcriptDao.onQueueEvent(aGroupId, aArg, aStart, aContent, aUserId, aKey, aLang, aTimestamp);
	}

	@Override
	public final boolean onSlotEvent(int aGroupId, int aType, int aAgent) {
		return transcriptDao.onSlotEvent(aGroupId,aType,aAgent);
	}

	/**
	 * Saves the transcript; on failure it gets a new random UUID id and is saved again, at most
	 * three more times, so up to four attempts, and false comes back only if all fail.
	 */
	@Override
	public final boolean onTranscript(Transcript aTranscript) {
		boolean saved = transcriptDao.onTranscript(aTranscript);
		int retries = 0;
		// retry with a fresh id up to three times
		while (retries < 3 && !saved) {
			// The id is replaced on the caller's own Transcript, so after a retry the caller sees
			// the id that was saved.
			aTranscript.setId(UUID.randomUUID().toString());
			saved = transcriptDao.onTranscript(aTranscript);
			retries++;
		}
		return saved;
	}

	@Override
	public final boolean onFullRecord(int aGroupId, String aEntryText, long aRequestId, long aEndTime, String aContent, String aAgent, String aBrowserInfo, String aTimestamp, String aCurrency,
									  int aChatRecordId, String aAmount, String aStatus, String aFirstNmae, String aLastName, String aPostTime) {
		
		return transcriptDao.onFullRecord(aGroupId,aEntryText,aRequestId,aEndTime,aContent,aAgent,aBrowserInfo,aTimestamp,aCurrency,
				aChatRecordId,aAmount,aStatus,aFirstNmae,aLastName,aPostTime);
	}

	/**
	 * The Message is built by transcriptDao and returned as it is.
	 */
	@Override
	public final Message getStats(int aGroupId, String aUserId, int aType, int aAgent, long aTime, long aStatus, boolean aKey, long aLang) {
		return transcriptDao.getStats(aGroupId,aUserId,aType,aAgent,aTime,aStatus,aKey,aLang);
	}

	@Override
	public final Message getSummary(int aGroupId, String aUserId, long aStart, long aAgent, long aTime) {
		return transcriptDao.getSummary(aGroupId,aUserId,aStart,aAgent,aTime);
	}

	/**
	 * The isEnabled family answers per group id straight from transcriptDao; nothing is cached.
	 */
	@Override
	public final boolean isEnabledA(int aGroupId) {
		return transcriptDao.isEnabledA(aGroupId);
	}

	@Override
	public final boolean isEnabledB(int aGroupId) {
		return transcriptDao.isEnabledB(aGroupId);
	}

	@Override
	public final boolean isEnabledC(int aGroupId) {
		return transcriptDao.isEnabledC(aGroupId);
	}

	@Override
	public final boolean isEnabledD(int aGroupId) {
		return transcriptDao.isEnabledD(aGroupId);
	}

	@Override
	public final boolean isEnabledE(int aGroupId) {
		return transcriptDao.isEnabledE(aGroupId);
	}

	@Override
	public final boolean isEnabledF(int aGroupId) {
		return transcriptDao.isEnabledF(aGroupId);
	}

	/**
	 * Arrays come back as transcriptDao builds them; this class keeps no copy.
	 */
	@Override
	public final ChatRecord[] listRecords(int aGroupId) {
		return transcriptDao.listRecords(aGroupId);
	}

	@Override
	public final ChatRecord[] listRecordsB(int aGroupId) {
		return transcriptDao.listRecordsB(aGroupId);
	}

	@Override
	public final Room[] listAgents(int aGroupId) {
		return transcriptDao.listAgents(aGroupId);
	}

	@Override
	public final boolean onStatusChange(int aGroupId, long aTime, String aAgent) {
		return transcriptDao.onStatusChange(aGroupId,aTime,aAgent);
	}

	@Override
	public final boolean onStringEvent(int aGroupId, String aKeyWords) {
		return transcriptDao.onStringEvent(aGroupId,aKeyWords);
	}

	/**
	 * Its parameter types match the room-update call in ManagerDepartmentHandler, which changes
	 * the in-memory Room only when updateConfig returns true.
	 */
	@Override
	public final boolean updateConfig(int aGroupId, String aIdTime, boolean aCreatedAt, boolean aUpdatedAt, String aFinishedAt, boolean aNewSession, boolean aOther, int aWorkerId, boolean aOf, String aLang, String aSessionId, boolean aBulk) {
		return transcriptDao.updateConfig(aGroupId, aIdTime, aCreatedAt, aUpdatedAt, aFinishedAt, aNewSession, aOther, aWorkerId, aOf, aLang, aSessionId, aBulk);
	}

	@Override
	public final boolean onStringEventB(int aGroupId, String aKey) {
		return transcriptDao.onStringEventB(aGroupId, aKey);
	}

	@Override
	public final boolean onStringEventC(int aGroupId, String aKey) {
		return transcriptDao.onStringEventC(aGroupId, aKey);
	}

	@Override
	public final boolean onLongEvent(int aGroupId, int aType, int aAgent, long aTime, String aStatus, int aRouter, int aUserId, long aKey, int asd, long aLang, long aTimestamp) {
		return transcriptDao.onLongEvent(aGroupId, aType, aAgent, aTime, aStatus, aRouter, aUserId, aKey, asd, aLang, aTimestamp);
	}

	@Override
	public final boolean onStringEventD(int aGroupId, String aKey) {
		return transcriptDao.onStringEventD(aGroupId, aKey);
	}

	@Override
	public final ItemRegistry[] listRoutes(int aGroupId) {
		return transcriptDao.listRoutes(aGroupId);
	}

	@Override
	public final ChatStats[] listFrames(int aGroupId) {
		return transcriptDao.listFrames(aGroupId);
	}

	@Override
	public final ChatStats[] listFramesB(int aGroupId) {
		return transcriptDao.listFramesB(aGroupId);
	}

	@Override
	public final boolean onFlagG(int aGroupId) {
		return transcriptDao.onFlagG(aGroupId);
	}

	@Override
	public final boolean isEnabledH(int aGroupId) {
		return transcriptDao.isEnabledH(aGroupId);
	}

	@Override
	public final boolean onTranscriptSaved(String aAgent, int aRecordId, String aStatus, String aCurrency, String aAmount, String aFirstName, long aLastName, int aPostTime) {
		return transcriptDao.onTranscriptSaved(aAgent, aRecordId, aStatus, aCurrency, aAmount, aFirstName, aLastName, aPostTime);
	}

	@Override
	public final boolean onPairEvent(String aAgent, String aTimestamp) {
		return transcriptDao.onPairEvent(aAgent, aTimestamp);
	}

	@Override
	public final boolean onPositionEvent(String aAgent, int aUserId, int aPosition) {
		return transcriptDao.onPositionEvent(aAgent, aUserId, aPosition);
	}

	/**
	 * The lookup string comes straight from transcriptDao, with no default applied here.
	 */
	@Override
	public final String findByKey(String aAddress) {
		return transcriptDao.findByKey(aAddress);
	}

	@Override
	public final boolean onRecord(int aId, ButtonConfig aPnl) {
		return transcriptDao.onRecord(aId, aPnl);
	}

	@Override
	public final ButtonConfig getRecord(int aId) {
		return transcriptDao.getRecord(aId);
	}

	@Override
	public final boolean onSession(OfflineMessage aMsg) {
		return transcriptDao.onSession(aMsg);
	}

	@Override
	public final int countItems(int aGroupId) {
		return transcriptDao.countItems(aGroupId);
	}

	/**
	 * The list is returned as transcriptDao builds it; this class keeps no copy.
	 */
	@Override
	public final CopyOnWriteArrayList listItems(int aGroupId) {
		return transcriptDao.listItems(aGroupId);
	}

	@Override
	public final Transcript getTranscript(String aTranscriptId) {
		return transcriptDao.getTranscript(aTranscriptId);
	}

	@Override
	public final boolean onSessionEnd(OfflineMessage aMsg) {
		return transcriptDao.onSessionEnd(aMsg);
	}

	@Override
	public final boolean onMessage(int aId, Message aMsg) {
		return transcriptDao.onMessage(aId, aMsg);
	}

	@Override
	public final boolean onPairCount(int aFirstNmae, int aLastName) {
		return transcriptDao.onPairCount(aFirstNmae, aLastName);
	}

	@Override
	public final int getCount(int aNumber) {
		return transcriptDao.getCount(aNumber);
	}

	@Override
	public final int onAccountEvent(int aGroupId, BroadcastItem aItem) {
		return transcriptDao.onAccountEvent(aGroupId, aItem);
	}

	@Override
	public final int onAccountEventB(int aGroupId, BroadcastItem aItem) {
		return transcriptDao.onAccountEventB(aGroupId, aItem);
	}

	@Override
	public final boolean onTripleEvent(int aId, int aFirstNmae, int aLastName) {
		return transcriptDao.onTripleEvent(aId, aFirstNmae, aLastName);
	}

	/**
	 * Search conditions of any type reach transcriptDao here; only searchTranscripts chooses a
	 * store by condition type.
	 */
	@Override
	public final int countTranscripts(TranscriptSearchCondition aCon) {
		return transcriptDao.countTranscripts(aCon);
	}

	/**
	 * The listing methods that follow pass the start and end times through unchecked, so any range
	 * limits are left to transcriptDao.
	 */
	@Override
	public final ArrayList listBetween(int aGroupId, long aStart, long aEnd) {
		return transcriptDao.listBetween(aGroupId, aStart, aEnd);
	}

	@Override
	public final ArrayList listBetweenB(int aGroupId, long aStart, long aEnd) {
		return transcriptDao.listBetweenB(aGroupId, aStart, aEnd);
	}

	@Override
	public final ArrayList listC(int aGroupId, long aStart, long aEnd) {
		return transcriptDao.listC(aGroupId, aStart, aEnd);
	}

	@Override
	public final ArrayList listD(int aGroupId, long aStart, long aEnd) {
		return transcriptDao.listD(aGroupId, aStart, aEnd);
	}

	@Override
	public final ArrayList listE(int aGroupId, long aStart, long aEnd) {
		return transcriptDao.listE(aGroupId, aStart, aEnd);
	}

	@Override
	public final ArrayList listByIds(int aGroupId, int aParent, int aRecordId) {
		return transcriptDao.listByIds(aGroupId, aParent, aRecordId);
	}

	@Override
	public final ArrayList listF(int aGroupId, long aStart, long aEnd) {
		return transcriptDao.listF(aGroupId, aStart, aEnd);
	}

	@Override
	public final ArrayList listG(int aGroupId, long aStart, long aEnd) {
		return transcriptDao.listG(aGroupId, aStart, aEnd);
	}

	/**
	 * Calls with no return value hand the Room and number to transcriptDao unchanged.
	 */
	@Override
	public final void onWorkerEvent(Room aId, long aFirstName) {
		transcriptDao.onWorkerEvent(aId, aFirstName);
	}

	@Override
	public final void onWorkerEventB(Room aId, long aFirstNmae) {
		transcriptDao.onWorkerEventB(aId, aFirstNmae);
	}

	@Override
	public final void onWorkerEventC(Room aId, long aFirstNmae) {
		transcriptDao.onWorkerEventC(aId, aFirstNmae);
	}

	@Override
	public final void onWorkerEventD(Room aId, long aFirstNmae) {
		transcriptDao.onWorkerEventD(aId, aFirstNmae);
	}

	@Override
	public final void onCallback(MessageBatch aList) {
		transcriptDao.onCallback(aList);
	}

	@Override
	public final void onCallbackB(MessageBatch aList) {
		transcriptDao.onCallbackB(aList);
	}

	@Override
	public final int countC(int aGroupId, String aUserId, long aStart, long aEnd) {
		return transcriptDao.countC(aGroupId, aUserId, aStart, aEnd);
	}

	@Override
	public final int countD(int aGroupId, String aUserId, long aStart, long aEnd) {
		return transcriptDao.countD(aGroupId, aUserId, aStart, aEnd);
	}

	@Override
	public final int countMatching(TranscriptSearchCondition aCon) {
		return transcriptDao.countMatching(aCon);
	}

	@Override
	public final Transcript[] searchMatching(TranscriptSearchCondition aCon) {
		return transcriptDao.searchMatching(aCon);
	}
	
	@Override
	public final List listByName(String aUserId) {
		return transcriptDao.listByName(aUserId);
	}

	@Override
	public final MessageNode getBinding(int aGroupId, int aCount, String aValue) {
		return transcriptDao.getBinding(aGroupId, aCount, aValue);
	}

	@Override
	public final String getLabel(int aGroupId, int aBc) {
		return transcriptDao.getLabel(aGroupId, aBc);
	}

	@Override
	public final boolean onTaggedEvent(int aGroupId, int aType, int aAgent, String aRouter, String aUserId) {
		return transcriptDao.onTaggedEvent(aGroupId, aType, aAgent, aRouter, aUserId);
	}

	/**
	 * Returns sessionDao, not transcriptDao, so callers reach the store backed by the group's
	 * session manager.
	 */
	@Override
	public final LiveHelpDao getConfig() {
		return sessionDao;
	}

	/**
	 * Picks the store by the runtime type of the condition: MessageSearchFilter goes to
	 * searchStore, KeyWordsHolder to transcriptDao, and any other type is logged as an error and
	 * gets null. MessageSearchFilter is tested first, so a condition that is both goes to
	 * searchStore.
	 */
	@Override
	public final Transcript[] searchTranscripts(TranscriptSearchCondition aCon) {
		Object result = null;
		if (aCon instanceof MessageSearchFilter) {
			return this.searchStore.searchTranscripts(aCon);
		} else if (aCon instanceof KeyWordsHolder) {
			Transcript[] transcripts;
			result = transcripts = this.transcriptDao.searchTranscripts(aCon);
			return transcripts;
		} else {
			this.logger.error("Incorrect search condition!");
			return null;
		}
	}

	/**
	 * The counts and totals from here to the end come from transcriptDao with no rounding or
	 * conversion; scoreOf returns its double and totalOf and sumOf their long as given.
	 */
	@Override
	public final boolean onBulkEvent(int aGroupId, String aUserName, int aUserId, int aType, int aAgent, int aRouter, long aTime, int aStatus, long aKey, long aLang) {
		return transcriptDao.onBulkEvent(aGroupId, aUserName, aUserId, aType, aAgent, aRouter, aTime, aStatus, aKey, aLang);
	}

	@Override
	public final int countBy(int aGroupId, String aUserId, long aAgent, long aTime) {
		return transcriptDao.countBy(aGroupId, aUserId, aAgent, aTime);
	}

	@Override
	public final double scoreOf(int aGroupId, String aUserId, long aStart, long aAgent) {
		return transcriptDao.scoreOf(aGroupId, aUserId, aStart, aAgent);
	}

	@Override
	public final int countOf(int aGroupId, String aRetNum, long aMode, long aCode) {
		return transcriptDao.countOf(aGroupId, aRetNum, aMode, aCode);
	}

	@Override
	public final long totalOf(int aGroupId, String aUserId, long aStart, long aAgent) {
		return transcriptDao.totalOf(aGroupId, aUserId, aStart, aAgent);
	}

	@Override
	public final long sumOf(int aGroupId, String aUserId, long aStart, long aAgent) {
		return transcriptDao.sumOf(aGroupId, aUserId, aStart, aAgent);
	}
	
}
