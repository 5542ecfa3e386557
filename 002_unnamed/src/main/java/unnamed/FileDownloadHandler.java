/*
 * Serves files over HTTP as attachments. The constructor makes sure the data directory exists and
 * can be both read and written, creating it when missing. handle raises the session timeouts, runs
 * the permission check and the subclass filename check, then resolves the path and either sends
 * the file through sendFile or answers 404. sendFile reads the file through the cache reader
 * first, then writes headers sized from that buffer and sets it as the body. An exception in
 * handle is logged and the session closed without a response.
 */
package unnamed;

import com.alsara.core.http.HttpProtocolSession;
import com.alsara.core.util.EventDispatcher;
import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LoggerAdapter;

import java.io.File;
import java.net.URLEncoder;

import org.apache.asyncweb.common.DefaultHttpResponse;
import org.apache.asyncweb.common.HttpRequest;
import org.apache.asyncweb.common.HttpResponseStatus;
import org.apache.asyncweb.common.MutableHttpResponse;
import org.apache.log4j.Logger;
import org.apache.mina.common.IoBuffer;

/**
 * 文件下载处理程序
 */
public abstract class FileDownloadHandler extends AbstractHttpHandler
{
	private static final Logger LOG = Logger.getLogger(FileDownloadHandler.class);

	/**
	 * 文件缓存读取器
	 */
	private FileBufferReader2 fileCache = new FileBufferLoader();
	protected HttpCacheHeaders cacheHeaders = new HttpCacheHeaders();
	/**
	 *数据存储目录
	 */
	protected String dataPath = null;

	/**
	 * @param path 数据文件目录
	 */
	public FileDownloadHandler(String path)
	{
		try
		{
			// An existing path must be both readable and writable; a missing path is created with
			// mkdir, which makes only the last directory level. Each failure logs a level-2 event
			// and throws, and the catch rethrows unchecked, so construction fails.
			File destFile = new File(path);
			if(destFile.exists()) 
			{
				boolean r = destFile.canRead();
				boolean w = destFile.canWrite();
				
				if(!r && !w) 
				{
					EventDispatcher.getInstance().dispatch(
							new LogEvent(new LoggerAdapter(LOG), "Data path: "+path+" can't read and write", 2));
					throw new Exception();
				}
				else if (!r) 
				{
					EventDispatcher.getInstance().dispatch(
							new LogEvent(new LoggerAdapter(LOG), "Data path: "+path+" can't read", 2));
					throw new Exception();
				}  else if (!w) 
				{
					EventDispatcher.getInstance().dispatch(
							new LogEvent(new LoggerAdapter(LOG), "Data path: "+path+" can't write", 2));
					throw new Exception();
				}
			}
			else if(!destFile.mkdir()) 
			{
				EventDispatcher.getInstance().dispatch(
						new LogEvent(new LoggerAdapter(LOG), "Data path: "+path+" can't create", 2));
				throw new Exception();
			}
			// dataPath is set only after all the checks have passed.
			dataPath = path;
		}
		catch (Throwable t) 
		{
			throw sneakyThrow(t);
		}
	}

	/**
	 * 按请求解析文件路径
	 * 
	 * @param request 请求请求
	 * @return
	 */
	protected abstract String resolvePath( HttpRequest request );

	/**
	 * 检查资源有效性
	 * 
	 * @param request 请求请求
	 * @return
	 */
	protected abstract boolean validateFilename( HttpRequest request );

	public final void handle( ClientSession session, Object message )
	{

		HttpProtocolSession httpSession = (HttpProtocolSession) session;
		HttpRequest request = (HttpRequest) message;

		try
		{
			// Read-idle and write timeouts for this session are raised to 3600 seconds (one hour)
			// before any other work.
			httpSession.getSession().getConfig().setReaderIdleTime(60 * 60);
			httpSession.getSession().getConfig().setWriteTimeout(60 * 60);

			if ( !isPermitted( request ) )
			{
				throw new Exception( "permission denied" );
			}

			// Both checks run before resolvePath, so the path is resolved only for permitted
			// requests with a filename the subclass accepts.
			if ( !validateFilename( request ) )
			{
				throw new Exception( "not a valid filename" );
			}
			
			String path = resolvePath( request );
			MutableHttpResponse response = new DefaultHttpResponse();

			File file = new File( path );
			// A missing path or a directory gets a 404 with no body. The response is written in
			// both cases.
			if ( file.exists() && !file.isDirectory() )
			{
				sendFile( request, response, file );
			}
			else
			{
				response.setStatus( HttpResponseStatus.NOT_FOUND );
			}

			httpSession.write( response );
			return;
		}
		catch ( Exception e )
		{
			EventDispatcher.getInstance().dispatch(
					new LogEvent(new LoggerAdapter(LOG), "Download failed:"+e, 2));
		}

		// Reached only after an exception, so the session is closed without writing any response.
		httpSession.close2( 0 );

	}

	/**
	 * 发送文件内容给客户端
	 * 
	 * @param request 请求请求
	 * @param response HTTP响应数据
	 * @param file 发送的文件
	 */
	protected void sendFile( HttpRequest request, MutableHttpResponse response, File file )
    {
        // The file is read first because writeHeaders takes Content-Length from the buffer's
        // limit.
        IoBuffer content = readFile(file);
        writeHeaders(request, response, file, content);
        applyContent(response, content);
    }

	/**
	 * 读取文件内容
	 * 
	 * @param file 文件路径
	 * @return
	 */
	protected final IoBuffer readFile( File file )
	{
		return fileCache.toBuffer( file );
	}

	protected static void writeHeaders(HttpRequest request, MutableHttpResponse response, File file, IoBuffer buffer) {
		// write headers
		String ua = "";
		if( request.getHeader("user-agent")!=null)
		{
			ua = request.getHeader("user-agent").toLowerCase();
		}
		String filename = "";
		// A non-blank nfn parameter, after trimming, overrides the download name; otherwise the
		// file's own name is used.
		if(request.getParameter("nfn")!=null)
			filename = request.getParameter("nfn").trim();
		if(filename.length()==0)
			filename = file.getName();

		try
		{
			// URLEncoder turns spaces into '+', which are then replaced with %20; for example, "my
			// report.txt" becomes "my%20report.txt".
			String showfilename = URLEncoder.encode(filename,"utf-8").replaceAll("\\+","%20");

			// User agents containing "firefox" get the filename* form of Content-Disposition; all
			// others get plain filename plus a Cache-Control header.
			if(ua.indexOf("firefox")!=-1)
			{
				response.setHeader("Content-Disposition","attachment;filename*="+showfilename);
				response.setHeader("Pragma","public");
			}
			else
			{
				response.setHeader("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
				response.setHeader("Pragma","public");
				response.setHeader("Content-Disposition","attachment;filename="+showfilename);
			}

			response.setHeader("Content-Type","application/octet-stream");
			response.setHeader("Content-Transfer-Encoding","binary");
			response.setHeader("Content-Length", String.valueOf(buffer.limit()));
			
			response.setStatus(HttpResponseStatus.OK);
		}
		catch (Throwable t) {
			// A checked exception from URLEncoder.encode is rethrown unchecked, so the method
			// needs no throws clause.
			throw sneakyThrow(t);
		}
	}
	
	protected static void applyContent(MutableHttpResponse response, IoBuffer buffer) {
		response.setContent(buffer);
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so the original throwable propagates unchanged; the
		// RuntimeException return type lets callers write "throw sneakyThrow(t)".
		throw (T) thrown;
	}
}
