package unnamed;

import com.alsara.jchat.metadata.Transcript;
import com.alsara.jchat.metadata.TranscriptSearchCondition;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ChatEventAdapter
{

    public ChatEventAdapter()
    {
    }

    public final ChatService getGroup()
    {
        return group;
    }

    public final void setGroup(ChatService group)
    {
        this.group = group;
    }

    public int onChatMessage(int groupId, String departmentSid, String sn, String cid, long ts, long roomId, String nick)
    {
        return 0;
    }

    public boolean onChatSession(int groupId, String departmentSid, long startTime, long endTime, String cid)
    {
        return false;
    }

    public int onAgentEvent(int groupId, String departmentSid, int sequence, String value, long ts)
    {
        return 0;
    }

    public int onAgentStatus(int groupId, String departmentSid, int state, String label, long ts)
    {
        return 0;
    }

    public boolean onGroupEvent(int groupId, int type, String cid, long ts, int seat, String value)
    {
        return false;
    }

    public boolean onGroupStatus(int groupId, int type, String kind, long ts, int code, String departmentSid)
    {
        return false;
    }

    public int countByName(int groupId, String cid)
    {
        return 0;
    }

    public int countByGroup(int groupId, int total, String label)
    {
        return 0;
    }

    public boolean onTranscriptSaved(String tid, int rating, String staff, String client, String nick, String departmentSid, long startTime, int messageLength)
    {
        return false;
    }

    public boolean onPairEvent(String clientKey, String agentKey)
    {
        return false;
    }

    public int onRouteEvent(int groupId, String cid, String channel, String agent, int rating, int payload, long startTime, long endTime, 
            String label)
    {
        return 0;
    }

    public boolean onQueueEvent(int groupId, String startTime, long endTime, long duration, String agent, int nrTransferred, int nrAbandoned, long total)
    {
        return false;
    }

    public boolean onSlotEvent(int groupId, int limit, int seats)
    {
        return false;
    }

    public boolean onTranscript(Transcript transcript)
    {
        return false;
    }

    public boolean onFlagG(int groupId)
    {
        return false;
    }

    public boolean isEnabledA(int groupId)
    {
        return false;
    }

    public boolean isEnabledB(int groupId)
    {
        return false;
    }

    public boolean isEnabledC(int groupId)
    {
        return false;
    }

    public boolean isEnabledD(int groupId)
    {
        return false;
    }

    public boolean isEnabledE(int groupId)
    {
        return false;
    }

    public boolean isEnabledH(int groupId)
    {
        return false;
    }

    public boolean isEnabledF(int groupId)
    {
        return false;
    }

    public ChatStats[] listFrames(int groupId)
    {
        return null;
    }

    public ChatRecord[] listRecords(int groupId)
    {
        return null;
    }

    public ChatRecord[] listRecordsB(int groupId)
    {
        return null;
    }

    public Room[] listAgents(int groupId)
    {
        return null;
    }

    public ItemRegistry[] listRoutes(int groupId)
    {
        return null;
    }

    public ChatStats[] listFramesB(int groupId)
    {
        return null;
    }

    public Transcript[] searchTranscripts(TranscriptSearchCondition transcriptsearchcondition)
    {
        return null;
    }

    public boolean onStatusChange(int groupId, long ts, String value)
    {
        return false;
    }

    public boolean onStringEvent(int groupId, String value)
    {
        return false;
    }

    public boolean onStringEventB(int groupId, String value)
    {
        return false;
    }

    public boolean onStringEventC(int groupId, String value)
    {
        return false;
    }

    public boolean onLongEvent(int groupId, int roomId, int left, long ts, String value, int right, int shiftsLimit, long logoutTs, int loginTotal, 
            long minLogoutsTs, long minLoginsTs)
    {
        return false;
    }

    public boolean onStringEventD(int groupId, String value)
    {
        return false;
    }

    public String findByKey(String value)
    {
        return null;
    }

    public boolean onBulkEvent(int groupId, String value, int value1, int value2, int value3, int extra, long ts, int value4, 
            long value5, long value6)
    {
        return false;
    }

    public boolean onRecord(int groupId, ButtonConfig buttonconfig)
    {
        return false;
    }

    public ButtonConfig getRecord(int groupId)
    {
        return null;
    }

    public boolean onSession(OfflineMessage offlinemessage)
    {
        return false;
    }

    public int countItems(int groupId)
    {
        return 0;
    }

    public CopyOnWriteArrayList listItems(int groupId)
    {
        return null;
    }

    public boolean onSessionEnd(OfflineMessage offlinemessage)
    {
        return false;
    }

    public boolean onMessage(int groupId, Message message)
    {
        return false;
    }

    public boolean onPositionEvent(String value, int cols, int rows)
    {
        return false;
    }

    public boolean onPairCount(int staffCount, int clientCount)
    {
        return false;
    }

    public double scoreOf(int groupId, String value, long ts, long duration)
    {
        return 0.0D;
    }

    public long sumOf(int groupId, String value, long ts, long duration)
    {
        return 0L;
    }

    public long totalOf(int groupId, String value, long ts, long duration)
    {
        return 0L;
    }

    public int countOf(int groupId, String value, long ts, long duration)
    {
        return 0;
    }

    public int countBy(int groupId, String value, long ts, long duration)
    {
        return 0;
    }

    public boolean onTripleEvent(int count, int left, int right)
    {
        return false;
    }

    public int onAccountEvent(int epoch, BroadcastItem broadcastitem)
    {
        return 0;
    }

    public int onAccountEventB(int epoch, BroadcastItem broadcastitem)
    {
        return 0;
    }

    public int countTranscripts(TranscriptSearchCondition transcriptsearchcondition)
    {
        return 0;
    }

    public ArrayList listBetween(int epoch, long ts, long duration)
    {
        return null;
    }

    public ArrayList listBetweenB(int epoch, long ts, long duration)
    {
        return null;
    }

    public boolean onFullRecord(int epoch, String value, long ts, long duration, String value1, String value2, String value3, String value4, String value5, int value6, 
            String value7, String value8, String value9, String value10, String value11)
    {
        return false;
    }

    public Message getSummary(int epoch, String value, long ts, long ts1, long ts2)
    {
        return null;
    }

    public ArrayList listC(int epoch, long duration, long ts)
    {
        return null;
    }

    public ArrayList listD(int epoch, long duration, long ts)
    {
        return null;
    }

    public ArrayList listE(int epoch, long duration, long ts)
    {
        return null;
    }

    public ArrayList listByIds(int epoch, int duration, int groupId)
    {
        return null;
    }

    public void onWorkerEvent(Room room, long ts)
    {
    }

    public void onWorkerEventB(Room room, long ts)
    {
    }

    public void onWorkerEventC(Room room, long ts)
    {
    }

    public void onWorkerEventD(Room room, long ts)
    {
    }

    public int saveConfig(int type, String value, boolean flag, boolean flag1, String value1, boolean flag2, boolean flag3, int value2, 
            boolean flag4, String value3, String value4, boolean flag5)
    {
        return 0;
    }

    public boolean updateConfig(int type, String value, boolean flag, boolean flag1, String value1, boolean flag2, boolean flag3, int value2, 
            boolean flag4, String value3, String value4, boolean flag5)
    {
        return false;
    }

    public ArrayList listF(int type, long min, long max)
    {
        return null;
    }

    public ArrayList listG(int type, long min, long max)
    {
        return null;
    }

    public void onAuthResult(ReplyStatus reply, String account, String password, boolean encrypted, HttpSession session)
    {
    }

    public void onCallback(MessageBatch batch)
    {
    }

    public void onCallbackB(MessageBatch batch)
    {
    }

    public int countC(int type, String key, long min, long max)
    {
        return 0;
    }

    public int countD(int type, String key, long min, long max)
    {
        return 0;
    }

    public int countMatching(TranscriptSearchCondition transcriptsearchcondition)
    {
        return 0;
    }

    public Transcript[] searchMatching(TranscriptSearchCondition transcriptsearchcondition)
    {
        return null;
    }

    public List listByName(String value)
    {
        return null;
    }

    public Transcript getTranscript(String value)
    {
        return null;
    }

    public MessageNode getBinding(int type, int value, String value1)
    {
        return null;
    }

    public String getLabel(int value, int type)
    {
        return "";
    }

    public LiveHelpDao getConfig()
    {
        return null;
    }

    public boolean onTaggedEvent(int type, int value, int length, String text, String key)
    {
        return false;
    }

    public int getCount(int type)
    {
        return 0;
    }

    public Message getStats(int period, String key, int value, int type, long min, long ts, boolean flag, long max)
    {
        return null;
    }

    private ChatService group;
}
