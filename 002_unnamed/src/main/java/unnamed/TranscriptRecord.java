/*
 * Holds one chat transcript's metadata and its lines for the Transcript interface. The lines come
 * either from addTranscriptContent or by parsing the JSON held in plain the first time the list is
 * read, and only when transcriptNum is positive. Start, pick-up and end times are formatted once
 * with Transcript.dateTimeFormat and cached in string fields. getHtmlTranscriptContent renders a
 * Velocity template with this object bound as "transcript", so the template can call the getters
 * and the htmlescape helpers.
 */
package unnamed;

import com.alsara.core.util.HtmlEscaper;
import com.alsara.jchat.metadata.Transcript;
import com.alsara.jchat.metadata.TranscriptContent;
import com.alsara.jchat.metadata.TranscriptSearchCondition;

import java.io.StringWriter;
import java.net.URLDecoder;
import java.util.Date;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.json.JSONArray;
import org.json.JSONObject;

public class TranscriptRecord implements Transcript {
    private String sessionId = "";
    private int groupId;
    private String parentSessionId = "";
    private String visitorIp = "";
    private String visitorName = "";
    private String visitorNick = "";
    private String visitorCountry = "";
    private String visitorProfile = "";
    private long startTime;
    private long pickUpTime;
    private long endTime;
    private String departmentName = "";
    private String staffName = "";
    private String remark = "";
    private String referUrl = "";
    /**
     * Unlike the other string fields, plain starts as null. Parsing it then fails and leaves the
     * content list empty.
     */
    private String plain;
    private String plainFromDb = "";
    private String browserType = "";
    private String displayResolution = "";
    private String question = "";
    private int rate;
    private int transcriptNum;

    /**
     * Filled lazily by getTranscriptContentList or directly by addTranscriptContent. Being
     * copy-on-write, iterating it during rendering sees a snapshot even if lines are added
     * meanwhile.
     */
    protected CopyOnWriteArrayList transcriptContentList = new CopyOnWriteArrayList();
    /**
     * Caches of the formatted times. An empty string means not formatted yet.
     */
    private String startTimeStr = "";
    private String endTimeStr = "";
    private String pickUpTimeStr = "";
    private TranscriptSearchCondition transcriptSearchCondition;

    private long staffResponseTotalUsedTime = 0;
    private int staffResponseTimes = 0;
    private int transcriptType;
    private String customerProfile = "";
    private boolean skypeMode = false;


    public String getBrowserType() {
        return browserType;
    }

    public void setBrowserType(String browserType) {
        this.browserType = browserType;
    }

    public String getDepartmentName() {
        return departmentName;
    }

    public void setDepartmentName(String departmentName) {
        this.departmentName = departmentName;
    }

    public String getDisplayResoultion() {
        return displayResolution;
    }

    public void setDisplayResoultion(String displayResolution) {
        this.displayResolution = displayResolution;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    /**
     * The transcript id is stored in sessionId.
     */
    public String getId() {
        return sessionId;
    }

    public void setId(String id) {
        sessionId = id;
    }

    public String getParentSessionId() {
        return parentSessionId;
    }

    public void setParentSessionId(String parentSessionId) {
        this.parentSessionId = parentSessionId;
    }

    public long getPickUpTime() {
        return pickUpTime;
    }

    public void setPickUpTime(long pickUpTime) {
        this.pickUpTime = pickUpTime;
    }

    public String getPlain() {
        return plain;
    }

    public void setPlain(String plain) {
        this.plain = plain;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public int getRate() {
        return rate;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public String getReferUrl() {
        return referUrl;
    }

    public void setReferUrl(String referUrl) {
        this.referUrl = referUrl;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getStaffName() {
        return staffName;
    }

    public void setStaffName(String staffName) {
        this.staffName = staffName;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public String getVisitorCountry() {
        return visitorCountry;
    }

    public void setVisitorCountry(String visitorCountry) {
        this.visitorCountry = visitorCountry;
    }

    public String getVisitorIp() {
        return visitorIp;
    }

    public void setVisitorIp(String visitorIp) {
        this.visitorIp = visitorIp;
    }

    public String getVisitorName() {
        return visitorName;
    }

    public void setVisitorName(String visitorName) {
        this.visitorName = visitorName;
    }

    public String getVisitorNick() {
        return visitorNick;
    }

    public void setVisitorNick(String visitorNick) {
        this.visitorNick = visitorNick;
    }

    public String getVisitorProfile() {
        return visitorProfile;
    }

    public void setVisitorProfile(String visitorProfile) {
        this.visitorProfile = visitorProfile;
    }

    public int getTranscriptNum() {
        return transcriptNum;
    }

    public void setTranscriptNum(int transcriptNum) {
        this.transcriptNum = transcriptNum;
    }

    /**
     * Adding any line before the first getTranscriptContentList call means the JSON in plain is
     * never parsed.
     */
    public void addTranscriptContent(TranscriptContent transcriptContent) {
        transcriptContentList.add(transcriptContent);
    }

    /**
     * Reads one line from keys a to f: date, time, from, to, the URL-encoded text and a type that
     * defaults to 1. If any step throws, that line is skipped and nothing is added.
     */
    protected final void loadContentFromJson(JSONObject json) {
        TranscriptEntry content = null;
        try {
            String date = json.optString("a");
            String time = json.optString("b");
            String from = json.optString("c");
            String to = json.optString("d");
            // the line's text, stored URL-encoded
            String message = ChatService.urlDecodeUtf8(json.optString("e"));
            int type = json.optInt("f", 1);

            content = new TranscriptEntry(date, time, from, to, message, type);
            transcriptContentList.add(content);
        }
        catch (Exception e) {
            return;
        }
    }

    /**
     * Parsing runs only while the list is empty and transcriptNum is above 0. A plain value that
     * yields no lines is therefore parsed again on every call. Under key "a", a single object
     * gives one line and an array gives one line per element. Any parse error is swallowed, and
     * the lines added before the error are kept.
     */
    public CopyOnWriteArrayList getTranscriptContentList() {
        // Parse the stored plain JSON lazily on first access
        if (transcriptContentList.size() == 0) {
            if (getTranscriptNum() > 0) {
                try {
                    JSONObject json = new JSONObject(getPlain());
                    Object entries = json.get("a");
                    if (entries instanceof JSONObject) {
                        loadContentFromJson((JSONObject) entries);
                    }
                    else if (entries instanceof JSONArray) {
                        JSONArray array = (JSONArray) entries;
                        int size = array.length();
                        for (int i=0 ; i<size ; i++) {
                            loadContentFromJson(array.getJSONObject(i));
                        }
                    }
                }
                catch (Exception e) {
                }
            }
        }
        return transcriptContentList;
    }

    /**
     * Returns an empty string for a null template or any rendering error.
     */
    public String getHtmlTranscriptContent(Template template) {
        String result = "";
        if (template != null) {
            try {
                VelocityContext context = new VelocityContext();
                context.put("transcript", this);
                StringWriter sw = new StringWriter();
                template.merge(context, sw);
                result = sw.toString();
            } catch (Exception e) {
                result = "";
            }
        }
        return result;
    }

    public long getStaffResponseTotalUsedTime() {
        return staffResponseTotalUsedTime;
    }

    public void setStaffResponseTotalUsedTime(long staffResponseTotalUsedTime) {
        this.staffResponseTotalUsedTime = staffResponseTotalUsedTime;
    }

    /**
     * Formats once and caches the result. A time of 0 or less gives an empty string and is retried
     * on later calls. Once cached, the string no longer follows later changes made through
     * setStartTime. The same holds for the end and pick-up times.
     */
    public String getStartTimeStr() {
        if (startTimeStr.length() == 0 && getStartTime()>0) {
            startTimeStr = Transcript.dateTimeFormat.format(new Date(getStartTime()));
        }
        return startTimeStr;
    }

    public String getEndTimeStr() {
        if (endTimeStr.length() == 0 && getEndTime()>0) {
            endTimeStr = Transcript.dateTimeFormat.format(new Date(getEndTime()));
        }
        return endTimeStr;
    }

    public String getPickUpTimeStr() {
        if (pickUpTimeStr.length() == 0 && getPickUpTime()>0) {
            pickUpTimeStr = Transcript.dateTimeFormat.format(new Date(getPickUpTime()));
        }
        return pickUpTimeStr;
    }

    /**
     * URL-decodes the value as UTF-8 and then HTML-escapes it. If decoding throws, for example on
     * a stray % sign, the raw value is escaped instead.
     */
    public String htmlescape(String val) {
        String retval = "";
        try {
            retval = HtmlEscaper.escape(URLDecoder.decode(val, "utf-8"));
        } catch (Exception e) {
            retval = HtmlEscaper.escape(val);
        }
        return retval;
    }

    public String htmlunescape(String val) {
        return HtmlEscaper.unescape(val);
    }

    public TranscriptSearchCondition getTranscriptSearchCondition() {
        return transcriptSearchCondition;
    }

    public void setTranscriptSearchCondition(TranscriptSearchCondition transcriptSearchCondition) {
        this.transcriptSearchCondition = transcriptSearchCondition;
    }

    public int getStaffResponseTimes() {
        return staffResponseTimes;
    }

    public void setStaffResponseTimes(int staffResponseTimes) {
        this.staffResponseTimes = staffResponseTimes;
    }

    public int getTranscriptType() {
        return transcriptType;
    }

    public void setTranscriptType(int transcriptType) {
        this.transcriptType = transcriptType;
    }

    /**
     * Ignores the sessionId argument and returns the plainFromDb field, which starts as an empty
     * string.
     */
    public String getPlainFromDB(String sessionId) {
        return plainFromDb;
    }

    /**
     * Always returns null.
     */
    public String getVisitorUUID() {
        return null;
    }

    public String getCustomerProfile() {
        return customerProfile;
    }

    public void setCustomerProfile(String customerProfile) {
        this.customerProfile = customerProfile;
    }

    public boolean isSkypeMode()
    {
      return this.skypeMode;
    }

    public void setSkypeMode(boolean skypeMode)
    {
      this.skypeMode = skypeMode;
    }
    
    /**
     * searchRefUrl is separate from referUrl and is reached only through setRef_url and
     * getRef_url.
     */
    private String searchRefUrl = "";
    private String keyword ="";
    private String searchEngine = "";
    /**
     * logoutType starts at -1 until a setter assigns it.
     */
    private int logoutType = -1;

	public void setRef_url(String ref_url) {
		this.searchRefUrl = ref_url;
	}

	public String getRef_url() {
		return this.searchRefUrl;
	}

	public void setKeyword(String d) {
		this.keyword = d;
	}

	public String getKeyword() {
		return keyword;
	}

	public void setSearchEngine(String searchengine) {
		this.searchEngine = searchengine;
	}

	public String getSearchEngine() {
		return this.searchEngine;
	}

	public int getLogoutType() {
		return logoutType;
	}

	public void setLogoutType(int logouttype) {
		this.logoutType = logouttype;
	}
}
