package com.alsara.jchat.metadata;

import com.alsara.core.util.EventDispatcher;
import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LoggerAdapter;
import com.alsara.core.util.XmlUtil;

import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import unnamed.Message;
import unnamed.Services;

public class DatabaseScript
{
    private static Logger logger = Logger.getLogger(DatabaseScript.class);
    private static final ConcurrentHashMap scriptCache;

    /**
     * Loads "<type>_script.xml" beside this class, so "x" resolves to "x_script.xml". Parsed
     * scripts are cached by that file name.
     */
    public static Message getDatabaseScript(final String type)
    {
        final StringBuffer scriptFileName = new StringBuffer();
        Message message = null;
        try
        {
            scriptFileName.append(type).append("_script.xml");
            message = (Message)DatabaseScript.scriptCache.get(scriptFileName.toString());
            // Concurrent first calls may each parse the file; the last put wins, and either copy
            // may be returned.
            if (message == null)
            {
                final URL url = DatabaseScript.class.getResource(scriptFileName.toString());
                message = Services.getInstance().getCache().documentToMessage(XmlUtil.read(url));
                if (message != null)
                {
                    DatabaseScript.scriptCache.put(scriptFileName.toString(), message);
                }
            }
        }
        catch (Exception e)
        {
            // Failures and null parses are never cached, so a missing script is read again on
            // every call.
            message = null;
            EventDispatcher.getInstance().dispatch(new LogEvent(new LoggerAdapter(DatabaseScript.logger), new StringBuilder("get ").append(scriptFileName.toString()).append(" error: ").append(e).toString(), 2));
        }
        return message;
    }

    static {
        scriptCache = new ConcurrentHashMap();
    }
}
