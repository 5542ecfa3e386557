package unnamed;

import com.alsara.jchat.metadata.TranscriptContent;

import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Content entries sit in a copy-on-write list, so readers iterate a snapshot while entries are
 * added.
 */
public final class TranscriptContentCollection extends TranscriptRecord
{
  private String cachedPlain = "";

  private CopyOnWriteArrayList contents = 
    new CopyOnWriteArrayList();

  @Override
  public final CopyOnWriteArrayList getTranscriptContentList() {
    return this.contents;
  }

  @Override
  public final void addTranscriptContent(TranscriptContent tc) {
    this.contents.add(tc);
  }

  /**
   * Builds the JSON once and caches it. Entries added afterwards are not reflected. With one
   * entry, accumulate leaves "a" as an object rather than an array.
   */
  @Override
  public final String getPlain() {
    int count = getTranscriptContentList().size();
    if ((count > 0) && (this.cachedPlain.equals("")))
      try {
        JSONObject pojo = new JSONObject();
        for (int i = 0; i < count; i++) {
          TranscriptContent tc = 
            (TranscriptContent)getTranscriptContentList().get(i);
          JSONObject item = new JSONObject();
          item.accumulate("a", tc.getDate());
          item.accumulate("b", tc.getTime());
          item.accumulate("c", tc.getFrom());
          item.accumulate("d", tc.getTo());
          // URL-encoded as the lines of a live chat are stored
          item.accumulate("e", java.net.URLEncoder.encode(tc.getMessage(), "utf-8"));
          item.accumulate("f", new StringBuilder().append(tc.getType()).append("").toString());
          pojo.accumulate("a", item);
        }
        this.cachedPlain = pojo.toString();
        setTranscriptNum(count);
      } catch (Exception localException) {
      }
    return this.cachedPlain;
  }

  @Override
  public final int getTranscriptNum()
  {
    // The count always comes from the list, not from setTranscriptNum.
    return this.contents.size();
  }
}
