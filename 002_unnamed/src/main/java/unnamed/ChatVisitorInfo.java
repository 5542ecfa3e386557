/*
 * Presents a ChatClient as a TranscriptRecord by passing most visitor fields through to the
 * client. It also keeps staff response timestamps and derives a count and a total response time
 * from them, each cached on first use. Transcript contents are turned into JSON by getPlain and
 * read back from it by getTranscriptContentList.
 */
package unnamed;

import com.alsara.jchat.metadata.TranscriptContent;

import java.net.URLEncoder;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A simple wrapper class to ChatClient object
 * @see TranscriptRecord
 * @see ChatClient
 * 
 */
public  final class ChatVisitorInfo extends TranscriptRecord {
	private ChatClient user;
	/**
	 * Holds Long timestamps in a copy-on-write list, so adding entries while the list is iterated
	 * does not fail.
	 */
	private CopyOnWriteArrayList responseTimestamps = new CopyOnWriteArrayList();
	/**
	 * -1 means not yet computed; both caches are filled on first read and are not reset by
	 * addResponseTimestamp.
	 */
	private long cachedUsedTime = -1;
	private int cachedResponseTimes = -1;
	/**
	 * Constructor
	 * @param u ChatClient object
	 */
	public ChatVisitorInfo(ChatClient u){
		this.user = u;
	}
	
	/**
	 * Adds a staff response timestamp
	 * @param t timestamp of the response
	 */
	public final void addResponseTimestamp(long t){
		this.responseTimestamps.add(new Long(t));
	}
	/**
	 * @return the total time used by the staff responses
	 */
	@Override
	public final long getStaffResponseTotalUsedTime(){
		// Each timestamp is measured from the one before it, and the first from the pick-up time,
		// so the sum telescopes to last minus pick-up. Example: pick-up 100 and timestamps 130,
		// 150, 200 give 50 + 20 + 30 = 100.
		if(cachedUsedTime == -1){
			long previous,current,total = 0;
			try{
				int len = this.getStaffResponseTimes();
				if(len>0){
					for(int i=len-1;i>=0;i--){
						current = Long.parseLong(this.responseTimestamps.get(i).toString());
						previous = this.getPickUpTime();
						if(i-1 >= 0){
							previous = Long.parseLong(this.responseTimestamps.get(i-1).toString());
						}
						total+=current-previous;
					}
					cachedUsedTime = total;
				}else{
					cachedUsedTime = 0;
				}
			}catch(Exception ex){
				cachedUsedTime=0;
			}
		}
		return cachedUsedTime;
	}
	@Override
	public  final String getVisitorProfile(){
		return this.user.getQuestionText();
	}
	@Override
	public  final String getVisitorCountry(){
		return this.user.getCountry();
	}
	@Override
	public  final String getVisitorIp(){
		return this.user.getIp();
	}
	@Override
	public  final String getVisitorName(){
		return this.user.getUserId();
	}
	@Override
	public  final void setVisitorName(String n){
		this.user.setUserId(n);
	}
	@Override
	public  final String getVisitorNick(){
		return this.user.getNickname();
	}
	@Override
	public  final String getStaffName(){
		// Returns an empty string while no staff client is assigned.
		return this.user.getStaffClient()!=null?this.user.getStaffClient().getUserId():"";
	}
	@Override
	public  final String getReferUrl(){
		return this.user.getLocation();
	}

	@Override
	public  final String getQuestion(){
		return this.user.getQuestion();
	}
	@Override
	public  final  String getBrowserType(){
		return this.user.getBrowser();
	}

	@Override
	public  final String getDepartmentName(){
		// Falls back to the superclass value when the client has no room.
		return this.user.getRoom()!=null?this.user.getRoom().getName():super.getDepartmentName();
	}
	@Override
	public  final String getDisplayResoultion(){
		return this.user.getResolution();
	}
	/**
	 * @see ChatService#getGroupId()
	 */
	@Override
	public  final int getGroupId(){
		return this.user.getGroupRef().getGroupId();
	}
	@Override
	public  final int getStaffResponseTimes(){
		// Counts the list once and keeps that count, even if more timestamps are added later.
		if(this.cachedResponseTimes==-1){
			this.cachedResponseTimes = this.responseTimestamps.size();
		}
		return this.cachedResponseTimes;
	}
	@Override
	public  final CopyOnWriteArrayList getTranscriptContentList(){
		// Loads the list lazily, only when it is empty but the record reports transcripts. Parse
		// errors are swallowed and leave the list as it was.
		if(transcriptContentList.size()==0 && getTranscriptNum()>0)
		{
			try{
				JSONObject jso = new JSONObject(this.getPlain());
				//a single entry is a JSONObject, several entries are a JSONArray
				Object obj = jso.get("a");
				// JSONObject.accumulate in getPlain stores a single entry as an object and several
				// entries as an array, so both shapes are accepted here.
				if(obj instanceof JSONObject){
					loadContentFromJson((JSONObject)obj);
				}else if(obj instanceof JSONArray){
					JSONArray arr = (JSONArray)obj;
					int jsonLen = arr.length();
					for(int i=0;i<jsonLen;i++){
						loadContentFromJson(arr.getJSONObject(i));
					}
				}
			}catch(Exception ex){}
		}
		return transcriptContentList;
	}
	/**
	 *@return the transcript contents as JSON text
	 */
	@Override
	public  final  String getPlain(){	
		String s = "";
		int len = 0;
		// An empty list yields an empty string. Any error during encoding also yields an empty
		// string.
		if((len = transcriptContentList.size())>0){
			try{
				JSONObject mainObj=new JSONObject();
				for(int i=0;i<len;i++){
					TranscriptContent tcc = (TranscriptContent)this.getTranscriptContentList().get(i);
					JSONObject obj=new JSONObject();
					obj.accumulate("a",tcc.getDate());
					obj.accumulate("b", tcc.getTime());
					obj.accumulate("c",tcc.getFrom());
					obj.accumulate("d", tcc.getTo());
					// The message text is URL-encoded as UTF-8, for example a space becomes "+",
					// so markup in it cannot break the JSON text.
					String str = URLEncoder.encode(tcc.getMessage(),"utf-8");
					obj.accumulate("e",str);
					obj.accumulate("f",tcc.getType()+"");
					mainObj.accumulate("a",obj);
				}
				s=mainObj.toString();
				// Records how many entries were serialized, which is the count
				// getTranscriptContentList checks before reparsing.
				this.setTranscriptNum(len);
			}catch(Exception ex){
				
			}
		}
		return s;
	}
	@Override
	public final String getVisitorUUID(){
		return this.user.getUuid();
	}
	@Override
	public  final String getCustomerProfile(){
		return this.user.getBrowserName();
	}
	@Override
	public final String getRef_url(){
		return this.user.getRefUrl();
	}
	@Override
	public final String getKeyword(){
		return this.user.getKeyword();
	}
	@Override
	public final String getSearchEngine(){
		return this.user.getSearchEngine();
	}
	@Override
	public final int getLogoutType(){
		// The level of the client is reported as the logout type.
		return this.user.getLevel();
	}
}
