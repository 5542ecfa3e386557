package unnamed;

import com.alsara.jchat.metadata.TranscriptSearchCondition;

/**
 * Mutable search criteria. String fields start empty, so getters return null only if a setter
 * stored null.
 */
public class TranscriptSearchConditionImpl
  implements TranscriptSearchCondition
{
  private int groupId;
  private String visitorName = "";

  private String visitorNick = "";

  private String visitorCountry = "";

  private String visitorIp = "";

  private String uuid = ""; 

  private long beginDate;

  private long endDate;

  private String departmentName = "";

  private String staffName = "";

  /**
   * Protected, so subclasses and package classes can write it without going through setKeyWords,
   * the setter paired with getSearchKeyWords.
   */
  protected String searchKeyWords = "";

  /**
   * Row bounds default to -1, below any zero-based row, and the history counts default to 0.
   */
  private int startRowNumber = -1;

  private int endRowNumber = -1;

  private int lhHistoryNumber = 0;

  private int skypeHistoryNumber = 0;

  private String skypeUser = "";

  public long getBeginDate()
  {
    return beginDate;
  }

  public void setBeginDate(long beginDate) {
    this.beginDate = beginDate;
  }

  public String getDepartmentName() {
    return departmentName;
  }

  public void setDepartmentName(String departmentName) {
    this.departmentName = departmentName;
  }

  public long getEndDate() {
    return endDate;
  }

  public void setEndDate(long endDate) {
    this.endDate = endDate;
  }

  public int getGroupId() {
    return groupId;
  }

  public void setGroupId(int groupId) {
    this.groupId = groupId;
  }

  public String getStaffName() {
    return staffName;
  }

  public void setStaffName(String staffName) {
    this.staffName = staffName;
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

  public String getSearchKeyWords() {
    return this.searchKeyWords;
  }

  public void setKeyWords(String keyWords) {
    this.searchKeyWords = keyWords;
  }

  /**
   * Writes the same field as setVisitorIp.
   */
  public void setIP(String ip)
  {
    this.visitorIp = ip;
  }

  public void setUUID(String uuid)
  {
    this.uuid = uuid;
  }

  public String getUUID()
  {
    return this.uuid;
  }

  public int getStartRowNumber()
  {
    return this.startRowNumber;
  }

  public void setStartRowNumber(int startRowNumber)
  {
    this.startRowNumber = startRowNumber;
  }

  public int getEndRowNumber()
  {
    return this.endRowNumber;
  }

  public void setEndRowNumber(int endRowNumber)
  {
    this.endRowNumber = endRowNumber;
  }

  public int getLHHistodyNumber() {
    return this.lhHistoryNumber;
  }

  public int getSkypeHistoryNumber() {
    return this.skypeHistoryNumber;
  }

  public void setLHHistodyNumber(int hisotry_number) {
    this.lhHistoryNumber = hisotry_number;
  }

  public void setSkypeHistoryNumber(int history_number)
  {
    this.skypeHistoryNumber = history_number;
  }

  public String getSkypeUser() {
    return this.skypeUser;
  }

  public void setSkypeUser(String skypeUser)
  {
    this.skypeUser = skypeUser;
  }
}
