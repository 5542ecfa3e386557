/*
 * Stores one uploaded file per HTTP request under a data directory, leaving the target path to
 * subclasses through resolveFilePath. The constructor checks or creates the data directory first,
 * so an unusable path fails construction. handle runs the permission, parse, filename and filter
 * checks in that order and then writes the content. Any failure is only logged, and the session is
 * closed afterwards either way.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import com.alsara.core.util.EventDispatcher;
import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LoggerAdapter;
import com.alsara.jchat.AppConfig;
import lombok.SneakyThrows;
import org.apache.asyncweb.common.HttpRequest;
import org.apache.log4j.Logger;

public abstract class UploadHandler extends AbstractHttpHandler
{
	private static Logger logger = Logger.getLogger(UploadHandler.class);
	
	private MultipartParser fileStore;
	private RecordFilter acceptFilter;
	protected String dataPath;
	
	public UploadHandler(MultipartParser parser, RecordFilter val, String dataPath)
	{
		this.fileStore = parser;
		this.acceptFilter = val;
		ensureDataPath(dataPath);
		this.dataPath = dataPath;
	}

	/**
	 * Generate an external file path from the request.
	 * @param request http request
	 * @param upfile uploaded file information
	 * @return file path
	 */
	
	protected abstract String resolveFilePath(HttpRequest request, UploadEntry upfile);
	
    public final void handle(ClientSession session, Object object){
		HttpRequest request = (HttpRequest)object;

		String contentLength = request.getHeader("Content-Length");
		
		// An explicit zero length closes with mode 0 and returns before the try, so the closing
		// finally below doesn't run.
		if(contentLength != null && Integer.parseInt(contentLength) == 0)
		{
			session.close2(0);
			return;
		}
		try
		{
			// check permission
			if(!isPermitted(request))
			{
				throw new Exception("permission denied");
			}

			// get file
			UploadEntry val = fileStore.parse(request);

			// Parsing errors come back inside the entry and are rethrown here so they reach the
			// same logging path.
			if(val.getCause() != null)
				throw val.getCause();
			
			if(!isValidFilename(val.getKey()))
				throw new Exception("not a valid filename");

			// check filter
			if(acceptFilter != null && !acceptFilter.accepts(val))
				throw new Exception("file type not in accept list or file content over the max file size limit");
			
			// persist content
			
			String absPath = resolveFilePath(request, val);
			DataOutputStream dos = null;
			
			try
			{
				dos = new DataOutputStream(new FileOutputStream(absPath));
				// writeBytes keeps only the low eight bits of each character, so characters above
				// code point 255 are not written as they are.
				dos.writeBytes(val.getValue().toString());
				dos.flush();
			}
            finally
			{
                try { if(dos != null) dos.close(); } catch(IOException ie){}
            }
			
		}
		catch (Exception e)
		{
			EventDispatcher.getInstance().dispatch(new LogEvent(
					new LoggerAdapter(logger), "Upload failed:" + e, 2));
		}
		finally
		{
			// Every request that got past the length check ends here with mode 2, whether the
			// upload succeeded or not.
			session.close2(2);
		}
	}
		
	// ensure data path in case of not accessible or insufficient privilege
	@SneakyThrows
	protected static void ensureDataPath(String dataPath)
	{
		File f = new File(dataPath);
		// An existing path must be both readable and writable; each failure logs which permission
		// is missing and then throws.
		if(f.exists())
		{
			boolean _canRead = f.canRead();
			boolean _canWrite = f.canWrite();
			
			if(!_canRead && !_canWrite)
			{
				EventDispatcher.getInstance().dispatch(new LogEvent(
						new LoggerAdapter(logger), "Data path: " + dataPath + " can't read and write", 2));
				throw new Exception();
			}
			else if(!_canRead)
			{
				EventDispatcher.getInstance().dispatch(new LogEvent(
						new LoggerAdapter(logger), "Data path: " + dataPath + " can't read", 2));
				throw new Exception();
			}
			else if(!_canWrite)
			{
				EventDispatcher.getInstance().dispatch(new LogEvent(
						new LoggerAdapter(logger), "Data path: " + dataPath + " can't write", 2));
				throw new Exception();
			}
		}
		else
		{
			// mkdir creates only the last path level, so the parent must already exist; a newly
			// created directory also gets an empty index.html.
			if(f.mkdir())
			{
				//create index.html inside the new directory
				f = new File(dataPath + AppConfig.fileSeparator + "index.html");
				boolean result;
				if (!(result = f.createNewFile()))
				{
					EventDispatcher.getInstance().dispatch(new LogEvent(
							new LoggerAdapter(logger), "Can not create index.html file", 2));
					// The plain Exception escapes undeclared through @SneakyThrows and aborts the
					// constructor.
					throw new Exception();
				}
			}
			else
			{
				EventDispatcher.getInstance().dispatch(new LogEvent(
						new LoggerAdapter(logger), "Data path: " + dataPath + " can't create", 2));
				throw new Exception();
			}
		}
	}	
}
