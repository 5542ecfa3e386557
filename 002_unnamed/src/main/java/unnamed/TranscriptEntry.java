package unnamed;

import com.alsara.jchat.metadata.TranscriptContent;

/**
 * 
 * chat log for transcript
 * 
 */
public final class TranscriptEntry implements TranscriptContent {
  private String from;
  private String to;
  private String message;
  private String date;
  private String time;
  private int type;

  public TranscriptEntry(final String date, final String time, 
      final String from, final String to, final String message, final int type) {
    this.date = date;
    this.time = time;
    this.from = from;
    this.to = to;
    this.message = message;
    this.type = type;
  }

  /**
   * @return Returns the from.
   */
  public final String getFrom() {
    return from;
  }

  /**
   * @return String Returns the message.
   */
  public final String getMessage() {
    return message;
  }

  /**
   * @return String Returns the to.
   */
  public final String getTo() {
    return to;
  }

  /**
   * @return Returns the date.
   */
  public final String getDate() {
    return date;
  }

  /**
   * @return Returns the time.
   */
  public final String getTime() {
    return time;
  }

  public final int getType() {
    return type;
  }

  public final String getHumanReadableMessage() {
    return message;
  }
}
