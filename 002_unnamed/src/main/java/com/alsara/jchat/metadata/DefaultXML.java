package com.alsara.jchat.metadata;

import java.net.URL;

import org.apache.log4j.Logger;

import com.alsara.core.util.XmlUtil;

import unnamed.Message;
import unnamed.Services;

public class DefaultXML
{
    private static Logger logger = Logger.getLogger(DefaultXML.class);
    private static Message mainXml;
    private static Message botXml;
    private static Message adminXml;
    private static Message operatorXml;
    private static Message dcXml;
    private static Message clientXml;

    /**
     * Codes 0 to 5 pick a language file. Any other code falls back to the operator file, the same
     * as 0.
     */
    public static Message getXmlByType(final int type)
    {
        if (type == 1)
        {
            return getAdminXml();
        }
        if (type == 0)
        {
            return getOperatorXml();
        }
        if (type == 4)
        {
            return getDcXml();
        }
        if (type == 2)
        {
            return getBotXml();
        }
        if (type == 3)
        {
            return getMainXml();
        }
        if (type == 5)
        {
            return getClientXml();
        }
        return getOperatorXml();
    }

    public static Message getMainXml()
    {
        // The lazy load has no lock, so concurrent first calls may parse twice. After a failure
        // the field stays null and the next call tries again.
        if (DefaultXML.mainXml == null)
        {
            try
            {
                // Every type loads its English file from a directory relative to this class's
                // package.
                final URL url = DefaultXML.class.getResource("lang/main/language_en.xml");
                DefaultXML.mainXml = Services.getInstance().getCache().documentToMessage(XmlUtil.read(url));
                // Only the main document is renamed. This runs after the field is assigned, so a
                // failure in setName still leaves the parsed message cached.
                DefaultXML.mainXml.setName("MAIN-ENTRANCE");
            }
            catch (Exception e)
            {
                DefaultXML.logger.error(new StringBuilder("get main xml exception caught: ").append(e).toString());
            }
        }
        return DefaultXML.mainXml;
    }

    private static Message getBotXml()
    {
        if (DefaultXML.botXml == null)
        {
            try
            {
                final URL url = DefaultXML.class.getResource("lang/bot/language_en.xml");
                DefaultXML.botXml = Services.getInstance().getCache().documentToMessage(XmlUtil.read(url));
            }
            catch (Exception e)
            {
                DefaultXML.logger.error(new StringBuilder("get bot xml exception caught: ").append(e).toString());
            }
        }
        return DefaultXML.botXml;
    }

    private static Message getAdminXml()
    {
        if (DefaultXML.adminXml == null)
        {
            try
            {
                final URL url = DefaultXML.class.getResource("lang/admin/language_en.xml");
                DefaultXML.adminXml = Services.getInstance().getCache().documentToMessage(XmlUtil.read(url));
            }
            catch (Exception e)
            {
                DefaultXML.logger.error(new StringBuilder("get admin xml exception caught: ").append(e).toString());
            }
        }
        return DefaultXML.adminXml;
    }

    private static Message getOperatorXml()
    {
        if (DefaultXML.operatorXml == null)
        {
            try
            {
                final URL url = DefaultXML.class.getResource("lang/operator/language_en.xml");
                DefaultXML.operatorXml = Services.getInstance().getCache().documentToMessage(XmlUtil.read(url));
            }
            catch (Exception e)
            {
                DefaultXML.logger.error(new StringBuilder("get operator xml exception caught: ").append(e).toString());
            }
        }
        return DefaultXML.operatorXml;
    }

    private static Message getDcXml()
    {
        if (DefaultXML.dcXml == null)
        {
            try
            {
                final URL url = DefaultXML.class.getResource("lang/dc/language_en.xml");
                DefaultXML.dcXml = Services.getInstance().getCache().documentToMessage(XmlUtil.read(url));
            }
            catch (Exception e)
            {
                DefaultXML.logger.error(new StringBuilder("get DC xml exception caught: ").append(e).toString());
            }
        }
        return DefaultXML.dcXml;
    }

    private static Message getClientXml()
    {
        if (DefaultXML.clientXml == null)
        {
            try
            {
                final URL url = DefaultXML.class.getResource("lang/client/language_en.xml");
                DefaultXML.clientXml = Services.getInstance().getCache().documentToMessage(XmlUtil.read(url));
            }
            catch (Exception e)
            {
                DefaultXML.logger.error(new StringBuilder("get client xml exception caught: ").append(e).toString());
            }
        }
        return DefaultXML.clientXml;
    }

    static {
        DefaultXML.mainXml = null;
        DefaultXML.botXml = null;
        DefaultXML.adminXml = null;
        DefaultXML.operatorXml = null;
        DefaultXML.dcXml = null;
        DefaultXML.clientXml = null;
    }
}
