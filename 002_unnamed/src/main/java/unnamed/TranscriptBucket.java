package unnamed;

import com.alsara.jchat.metadata.Transcript;

import java.util.Vector;

/**
 * Holds one room's current search hits for paging.
 */
public final class TranscriptBucket
{
  private String name = "";

  private ChatService group = null;

  private String message = "";

  private Vector transcripts = new Vector();

  public TranscriptBucket(String name, boolean byName, ChatService group)
  {
    // The name is stored lower-case whatever case is passed in.
    this.name = name.toLowerCase();

    this.group = group;
  }

  public final String getName() {
    return this.name;
  }
  public final ChatService getGroup() {
    return this.group;
  }
  public final void setMessage(String message) {
    this.message = message;
  }
  public final String getMessage() {
    return this.message;
  }
  public final void addTranscript(Transcript transcript) {
    this.transcripts.add(transcript);
  }
  public final void clearTranscripts() {
    this.transcripts.clear();
  }
  /**
   * Returns a new array each call, so changing it leaves the bucket untouched.
   */
  public final Transcript[] getTranscripts() {
    return (Transcript[])this.transcripts.toArray(new Transcript[0]);
  }
}
