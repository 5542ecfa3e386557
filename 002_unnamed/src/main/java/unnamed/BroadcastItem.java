/*
 * Holds one broadcast entry — id, duration, message, type, link and sequence — and turns it into
 * an "item" Message with each field as a string attribute; enabled is a static flag shared by all
 * instances and is not read by these methods.
 */
package unnamed;

public final class BroadcastItem {
  private int id;
  public static boolean enabled = true;
  private int duration;
  private String msg;
  private int type;
  private String link;
  private int seq = 1;

  /**
   * The defaults set first are all overwritten by the arguments, so a null msg or link is stored
   * as given.
   */
  public BroadcastItem(int id, int duration, String msg, int type, String link, int seq) {
	  this.id = -1;
	  this.duration = 0;
	  this.msg = "";
	  this.type = 0;
	  this.link = "";
	  this.seq = 1;
	  this.id = id;
	  this.duration = duration;
	  this.msg = msg;
	  this.type = type;
	  this.link = link;
	  this.seq = seq;
  }
  
  /**
   * Leaves id at -1, which toXml then writes out as "-1".
   */
  public BroadcastItem(int duration, String msg, int type, String link, int seq) {
	  this.id = -1;
	  this.duration = 0;
	  this.msg = "";
	  this.type = 0;
	  this.link = "";
	  this.seq = 1;
	  this.duration = duration;
	  this.msg = msg;
	  this.type = type;
	  this.link = link;
	  this.seq = seq;
  }
  
  /**
   * For example, id 3, duration 10, type 1 and seq 2 give id="3", duration="10", type="1" and
   * seq="2", with msg and link copied as text.
   */
  public final Message toXml() {
	  Message xml = new Message("item");
	  xml.putAttribute("id", String.valueOf(this.id));
	  xml.putAttribute("duration", String.valueOf(this.duration));
	  xml.putAttribute("msg", this.msg);
	  xml.putAttribute("type", String.valueOf(this.type));
	  xml.putAttribute("link", this.link);
	  xml.putAttribute("seq", String.valueOf(this.seq));
	  return xml;
  }
  
  public final int getId() {
    return this.id;
  }
  
  public final void setId(int value) {
    this.id = value;
  }
  
  public final int getDuration() {
    return this.duration;
  }
  
  public final void setDuration(int value) {
    this.duration = value;
  }
  
  public final String getMsg() {
    return this.msg;
  }
  
  public final void setMsg(String value) {
    this.msg = value;
  }
  
  public final int getType() {
    return this.type;
  }
  
  public final void setType(int value) {
    this.type = value;
  }
  
  public final String getLink() {
    return this.link;
  }
  
  public final void setLink(String value) {
    this.link = value;
  }
  
  public final int getSeq() {
    return this.seq;
  }
  
  public final void setSeq(int value) {
    this.seq = value;
  }
}
