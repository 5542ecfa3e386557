package com.alsara.jchat.metadata;

/**
 * Filter for transcript queries, with start and end row numbers that bound a page of results.
 */
public interface TranscriptSearchCondition
{
    public long getBeginDate();

    public void setBeginDate(long beginDate);

    public String getDepartmentName();

    public void setDepartmentName(String departmentName);

    public long getEndDate();

    public void setEndDate(long endDate);

    public int getGroupId();

    public void setGroupId(int groupId);

    public String getStaffName();

    public void setStaffName(String staffName);

    public String getVisitorCountry();

    public void setVisitorCountry(String visitorCountry);

    public String getVisitorIp();

    public void setVisitorIp(String visitorIp);

    public String getVisitorName();

    public void setVisitorName(String visitorName);

    public String getVisitorNick();

    public void setVisitorNick(String visitorNick);

    public String getSearchKeyWords();

    /**
     * The keyword setter pairs with getSearchKeyWords; this interface has no getKeyWords.
     */
    public void setKeyWords(String keyWords);

    /**
     * setIP and setUUID are write paths; only the UUID has a getter in this interface.
     */
    public void setIP(String ip);

    public void setUUID(String uuid);

    public String getUUID();

    public int getStartRowNumber();

    public void setStartRowNumber(int startRowNumber);

    public int getEndRowNumber();

    public void setEndRowNumber(int endRowNumber);

    public int getLHHistodyNumber();

    public void setLHHistodyNumber(int lhHistodyNumber);

    public int getSkypeHistoryNumber();

    public void setSkypeHistoryNumber(int skypeHistoryNumber);

    public String getSkypeUser();

    public void setSkypeUser(String skypeUser);
}
