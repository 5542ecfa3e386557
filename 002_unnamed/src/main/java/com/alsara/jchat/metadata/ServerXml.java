package com.alsara.jchat.metadata;

import com.alsara.core.util.EventDispatcher;
import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LoggerAdapter;

import java.net.URL;

import org.apache.log4j.Logger;

import com.alsara.core.util.XmlUtil;

import unnamed.Message;
import unnamed.Services;

public class ServerXml
{
    private static Logger logger;

    /**
     * Parses server.xml beside this class on every call, with no cache. Returns null after logging
     * any failure.
     */
    public static Message loadDefaultServerXml()
    {
        Message message = null;
        try
        {
            final URL url = ServerXml.class.getResource("server.xml");
            message = Services.getInstance().getCache().documentToMessage(XmlUtil.read(url));
        }
        catch (Exception e)
        {
            message = null;
            EventDispatcher.getInstance().dispatch(new LogEvent(new LoggerAdapter(ServerXml.logger), new StringBuilder("get default server xml error: ").append(e).toString(), 2));
        }
        return message;
    }

    static {
        logger = Logger.getLogger(ServerXml.class);
    }
}
