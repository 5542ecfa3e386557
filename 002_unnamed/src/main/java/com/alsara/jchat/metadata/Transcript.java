package com.alsara.jchat.metadata;

import java.text.SimpleDateFormat;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.velocity.Template;

/**
 * A chat session record: visitor, staff and timing details, plus the ordered list of messages.
 */
public interface Transcript
{
    /**
     * SimpleDateFormat is not thread-safe. Callers that share this constant across threads must
     * synchronize their use of it.
     */
    static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    static final boolean formatsInitialized = initFormats();

    static boolean initFormats() {
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
        return true;
    }

    public String getBrowserType();

    public void setBrowserType(String browserType);

    public String getDepartmentName();

    public void setDepartmentName(String departmentName);

    public String getDisplayResoultion();

    public void setDisplayResoultion(String displayResoultion);

    public long getEndTime();

    public void setEndTime(long endTime);

    public int getGroupId();

    public void setGroupId(int groupId);

    public String getId();

    public void setId(String id);

    public String getParentSessionId();

    public void setParentSessionId(String pSessionId);

    public long getPickUpTime();

    public void setPickUpTime(long pickUpTime);

    public String getPlain();

    public void setPlain(String plain);

    public String getQuestion();

    public void setQuestion(String question);

    public int getRate();

    public void setRate(int rate);

    public String getReferUrl();

    public void setReferUrl(String referURL);

    public String getRemark();

    public void setRemark(String remark);

    public String getStaffName();

    public void setStaffName(String staffName);

    public long getStartTime();

    public void setStartTime(long startTime);

    public String getVisitorCountry();

    public void setVisitorCountry(String visitorCountry);

    public String getVisitorIp();

    public void setVisitorIp(String visitorIp);

    public String getVisitorName();

    public void setVisitorName(String visitorName);

    public String getVisitorNick();

    public void setVisitorNick(String vistorNick);

    public String getVisitorProfile();

    public void setVisitorProfile(String vistorProfile);

    public void addTranscriptContent(TranscriptContent c);

    /**
     * Being a CopyOnWriteArrayList, it can be iterated while addTranscriptContent appends, without
     * ConcurrentModificationException.
     */
    public CopyOnWriteArrayList getTranscriptContentList();

    public int getTranscriptNum();

    public void setTranscriptNum(int num);

    public String getHtmlTranscriptContent(Template vt);

    public String getStartTimeStr();

    public String getEndTimeStr();

    public String getPickUpTimeStr();

    public String htmlescape(String s);

    public String htmlunescape(String s);

    public TranscriptSearchCondition getTranscriptSearchCondition();

    public void setTranscriptSearchCondition(TranscriptSearchCondition condition);

    /**
     * A running total that pairs with getStaffResponseTimes. An average divides the two, e.g. 9000
     * over 3 gives 3000, and must guard against a count of zero.
     */
    public long getStaffResponseTotalUsedTime();

    public void setStaffResponseTotalUsedTime(long staffResponseTotalUsedTime);

    public int getStaffResponseTimes();

    public void setStaffResponseTimes(int staffResponseTimes);

    /**
     * 会话类型
     *
     * @param transcriptType
     */
    public void setTranscriptType(int transcriptType);

    public int getTranscriptType();

    /**
     * Takes an id argument rather than using getId, so the lookup key may differ from this
     * record's own id.
     */
    public String getPlainFromDB(String id);


    public String getVisitorUUID();

    public String getCustomerProfile();

    public void setCustomerProfile(String customerProfile);

    public void setSkypeMode(boolean skypeMode);

    public boolean isSkypeMode();

    /**
     * Separate from setReferUrl and getReferUrl; nothing here says the two pairs share a value.
     */
    public void setRef_url(String ref_url);

    public String getRef_url();

    public void setKeyword(String keyword);

    public String getKeyword();

    public void setSearchEngine(String searchEngine);

    public String getSearchEngine();

    /**
     * 登出类型
     */
    public void setLogoutType(int logoutType);

    public int getLogoutType();
}
