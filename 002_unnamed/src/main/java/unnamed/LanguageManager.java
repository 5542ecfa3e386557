/*
 * Loads per-language message templates from XML files under etc/groups/default/lang, caches them
 * by language type and code, and builds group-specific language trees for chat hosts. A single
 * eagerly created instance holds every cache. getLanguage returns clones of the file-based
 * messages and calls loadLanguage on a miss. resolveLanguage builds a node from database bindings
 * with a result cache when the version status is 3, and from getLanguage output otherwise; either
 * way it wraps the node with the host's notifier and, for admin and operator, attaches a type 3
 * main node as a child. getOperatorVersion and getAdminVersion resolve first, then read the
 * timestamp maps.
 */
package unnamed;

import com.alsara.core.util.XmlUtil;
import com.alsara.jchat.AppConfig;
import com.alsara.jchat.metadata.DefaultXML;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.jdom.Document;

/**
 * File-loaded messages are keyed by language code, resolved nodes by "groupId_type_language", and
 * versions by "default_language" or "groupName_language". No method here removes entries, so
 * everything cached lives as long as the singleton.
 */
public class LanguageManager {

    /** The internally used logger. */
    private static Logger log = Logger.getLogger(LanguageManager.class);

    /** The operator languages. */
    private Hashtable operatorLanguages = new Hashtable();

    /** The admin languages. */
    private Hashtable adminLanguages = new Hashtable();

    /** The bot languages. */
    private Hashtable botLanguages = new Hashtable();

    /** The main languages. */
    private Hashtable mainLanguages = new Hashtable();

    /** The dc languages. */
    private Hashtable dcLanguages = new Hashtable();

    /** The client only languages. */
    private Hashtable clientLanguages = new Hashtable();

    /** A table to store cached results (host language data). */
    private Hashtable cachedResults = new Hashtable();

    /** The operator language time stamps. */

    private HashMap operatorTimestamps = new HashMap();

    /** The admin language time stamps. */
    private HashMap adminTimestamps = new HashMap();

    /** The instance. */
    private static LanguageManager instance = new LanguageManager();

    /**
     * Private, so the static instance field holds the only instance; it is built when the class is
     * initialised.
     */
    private LanguageManager() {

    }

    /**
     * The Factory Method.
     * 
     * @return the LanguageManager instance.
     */
    public static LanguageManager getInstance() {
        // Every call gets the same instance and therefore shares all of its caches.
        return instance;
    }

    /**
     * Load an XML message from xml files.
     * 
     * @param type
     *            the language type
     * @param language
     *            the language code (de, en, ...)
     * @return a copy of the loaded message
     */
    private Message loadLanguage(int type, String language) {
        // The type picks the subdirectory: 0 operator, 1 admin, 2 bot, 4 dc, 5 client.
        File file = null;
        Message message = null;
        try {
            if (type == 2) {
                // The path is relative, so it resolves against the process working directory; the
                // separator comes from AppConfig.
                String name = "etc" + AppConfig.fileSeparator + "groups"
                        + AppConfig.fileSeparator + "default"
                        + AppConfig.fileSeparator + "lang"
                        + AppConfig.fileSeparator + "bot"
                        + AppConfig.fileSeparator + "language_" + language
                        + ".xml";
                file = new File(name);
                // A missing file falls back to English, but the result is still cached under the
                // requested code. For example, "fr" with no language_fr.xml reads language_en.xml
                // and stores it under "fr", so later calls for "fr" never look for the French file
                // again.
                if (!file.exists()) {
                    name = "etc" + AppConfig.fileSeparator + "groups"
                            + AppConfig.fileSeparator + "default"
                            + AppConfig.fileSeparator + "lang"
                            + AppConfig.fileSeparator + "bot"
                            + AppConfig.fileSeparator + "language_" + "en"
                            + ".xml";
                    file = new File(name);
                }
                // Parsing and conversion through the shared cache service may throw; the catch
                // below then runs and none of this type's maps are updated.
                Document doc = XmlUtil.parse(file);
                Message tempMessage = Services.getInstance()
                        .getCache().documentToMessage(doc);
                // The message is cached here, and callers get the result of clone() at the end
                // instead.
                botLanguages.put(language, tempMessage);
                message = tempMessage;
            }

            else if (type == 0) {
                // Operator branch; unlike bot, it also records a version for the file it reads.
                String name = "etc" + AppConfig.fileSeparator + "groups"
                        + AppConfig.fileSeparator + "default"
                        + AppConfig.fileSeparator + "lang"
                        + AppConfig.fileSeparator + "operator"
                        + AppConfig.fileSeparator + "language_" + language
                        + ".xml";

                file = new File(name);
                if (!file.exists()) {
                    name = "etc" + AppConfig.fileSeparator + "groups"
                            + AppConfig.fileSeparator + "default"
                            + AppConfig.fileSeparator + "lang"
                            + AppConfig.fileSeparator + "operator"
                            + AppConfig.fileSeparator + "language_"
                            + "en" + ".xml";
                    file = new File(name);
                }
                // File.lastModified gives milliseconds since the epoch, or 0 for an absent file,
                // and that decimal string becomes the version.
                String operatorVersion = String.valueOf(file.lastModified());
                // Stored under "default_" plus the code, so getOperatorVersion, which looks up
                // groupName_code, only matches this entry for a group named "default".
                operatorTimestamps.put("default_" + language, operatorVersion);
                Document doc = XmlUtil.parse(file);
                Message tempMessage = Services.getInstance()
                        .getCache().documentToMessage(doc);
                operatorLanguages.put(language, tempMessage);
                message = tempMessage;
            } else if (type == 1) {
                // Admin branch; it versions its file the same way as the operator branch, but in
                // adminTimestamps.
                String name = "etc" + AppConfig.fileSeparator + "groups"
                        + AppConfig.fileSeparator + "default"
                        + AppConfig.fileSeparator + "lang"
                        + AppConfig.fileSeparator + "admin"
                        + AppConfig.fileSeparator + "language_" + language
                        + ".xml";
                file = new File(name);
                if (!file.exists()) {
                    name = "etc" + AppConfig.fileSeparator + "groups"
                            + AppConfig.fileSeparator + "default"
                            + AppConfig.fileSeparator + "lang"
                            + AppConfig.fileSeparator + "admin"
                            + AppConfig.fileSeparator + "language_"
                            + "en" + ".xml";
                    file = new File(name);
                }
                String adminVersion = String.valueOf(file.lastModified());
                adminTimestamps.put("default_" + language, adminVersion);
                Document doc = XmlUtil.parse(file);
                Message tempMessage = Services.getInstance()
                        .getCache().documentToMessage(doc);
                adminLanguages.put(language, tempMessage);
                message = tempMessage;
            }

            else if (type == 4) {
                // The dc, client and bot branches cache the message but record no version
                // timestamp.
                String name = "etc" + AppConfig.fileSeparator + "groups"
                        + AppConfig.fileSeparator + "default"
                        + AppConfig.fileSeparator + "lang"
                        + AppConfig.fileSeparator + "dc"
                        + AppConfig.fileSeparator + "language_" + language
                        + ".xml";
                file = new File(name);
                if (!file.exists()) {
                    name = "etc" + AppConfig.fileSeparator + "groups"
                            + AppConfig.fileSeparator + "default"
                            + AppConfig.fileSeparator + "lang"
                            + AppConfig.fileSeparator + "dc"
                            + AppConfig.fileSeparator + "language_"
                            + "en" + ".xml";
                    file = new File(name);
                }
                Document doc = XmlUtil.parse(file);
                Message tempMessage = Services.getInstance()
                        .getCache().documentToMessage(doc);
                dcLanguages.put(language, tempMessage);
                message = tempMessage;
            } else if (type == 5) {
                String name = "etc" + AppConfig.fileSeparator + "groups" + AppConfig.fileSeparator + "default" + AppConfig.fileSeparator + "lang"
                        + AppConfig.fileSeparator + "client" + AppConfig.fileSeparator + "language_" + language + ".xml";
                file = new File(name);
                if (!file.exists()) {
                    name = "etc" + AppConfig.fileSeparator + "groups" + AppConfig.fileSeparator + "default" + AppConfig.fileSeparator + "lang"
                            + AppConfig.fileSeparator + "client" + AppConfig.fileSeparator + "language_" + "en" + ".xml";
                    file = new File(name);
                }
                Document doc = XmlUtil.parse(file);
                Message tempMessage = Services.getInstance().getCache().documentToMessage(doc);
                clientLanguages.put(language, tempMessage);
                message = tempMessage;
            }

        } catch (Exception e) {
            // Any failure is logged without the exception, and the type's built-in message from
            // DefaultXML is used instead. Nothing is cached, so the next request for this language
            // reads the file again.
            log.info("load language error");
            // an unreadable file gives the built-in language of the type, as for the main language
            message = DefaultXML.getXmlByType(type);
        }

        // Both freshly loaded and fallback messages are returned as clones, the same as
        // getLanguage's cache-hit path.
        return message.clone();
    }

    /**
     * Returns a clone of the cached message for the type and language code and loads it on first
     * use. Types other than 0, 1, 2, 4 and 5 give null.
     */
    public final Message getLanguage(int type, String language) {

        if (type == 2) {
            // A null entry means the language was never loaded, or its load failed; loadLanguage
            // caches it when it succeeds.
            if (botLanguages.get(language) == null) {
                return loadLanguage(type, language);
            } else {
                return ((Message) botLanguages.get(language)).clone();
            }
        }

        else if (type == 0) {
            if (operatorLanguages.get(language) == null) {
                return loadLanguage(type, language);
            } else {
                return ((Message) operatorLanguages.get(language)).clone();
            }
        }

        else if (type == 1) {
            if (adminLanguages.get(language) == null) {
                return loadLanguage(type, language);
            } else {
                return ((Message) adminLanguages.get(language)).clone();
            }
        }

        else if (type == 4) {
            if (dcLanguages.get(language) == null) {
                return loadLanguage(type, language);
            } else {
                return ((Message) dcLanguages.get(language)).clone();
            }

        }

        else if (type == 5) {
            if (clientLanguages.get(language) == null) {
                return loadLanguage(type, language);
            } else {
                return ((Message) clientLanguages.get(language)).clone();
            }
        } else {
            // Type 3 is not served here; resolveLanguage gets that message from
            // getMainLanguageDefaultGroup.
            return null;
        }
    }

    /**
     * Get the main language of the default group, loading it from the xml
     * files on first use.
     * 
     * @param language
     *            the language code
     * @return the cached main language message
     * @throws Exception
     *             whenever loading or parsing the file fails
     */
    private Message getMainLanguageDefaultGroup(String language) throws Exception {
        // Returns the cached object itself, not a clone. Unlike loadLanguage, a failure here
        // propagates to the caller instead of falling back.
        if (mainLanguages.get(language) != null) {
            return (Message) mainLanguages.get(language);
        }
        String name = "etc" + AppConfig.fileSeparator + "groups"
                + AppConfig.fileSeparator + "default"
                + AppConfig.fileSeparator + "lang"
                + AppConfig.fileSeparator + "main"
                + AppConfig.fileSeparator + "language_" + language
                + ".xml";
        File file = new File(name);
        if (!file.exists()) {
            name = "etc" + AppConfig.fileSeparator + "groups"
                    + AppConfig.fileSeparator + "default"
                    + AppConfig.fileSeparator + "lang"
                    + AppConfig.fileSeparator + "main"
                    + AppConfig.fileSeparator + "language_"
                    + "en" + ".xml";
            file = new File(name);
        }
        Document doc = XmlUtil.parse(file);
        Message tempMessage = Services.getInstance()
                .getCache().documentToMessage(doc);
        // The name is set after caching on the same object, so the cached entry also carries
        // MAIN-ENTRANCE.
        mainLanguages.put(language, tempMessage);
        tempMessage.setName("MAIN-ENTRANCE");
        return tempMessage;
    }

    /**
     * Resolve a language.
     * 
     * @param host
     *            the host
     * @param type
     *            the language type
     * @param language
     *            the language
     * @return the language
     */
    public final Message resolveLanguage(ChatService host, int type,
            String language) {
        MessageNode hl = null;

        // The configured version status picks one of two modes. Status 3 takes language nodes from
        // the host's database and caches the finished trees. Any other status builds a fresh tree
        // from the file-based messages on every call.
        if (AppConfig.getPathConfig().getVersionInfo().getStatus() == 3) {
            // Example key: group 7, type 0 and language "en" give "7_0_en"; the type 3 default
            // below uses "7_3_en".
            String key = String.valueOf(host.getGroupId()) + "_"
                    + String.valueOf(type) + "_" + language;
            // A hit skips the database and the notifier, but a template is still built from the
            // stored node on each call.
            if (cachedResults.containsKey(key)) {
                return ((MessageNode) cachedResults.get(key))
                        .buildTemplate();
            }

            // load node from database...
            MessageNode temp = host.getDatabase().getBinding(host.getGroupId(),
                    type, language);

            // wrap the host language node.
            hl = host.getNotifier().process(temp);

            // chain with the type 3 default node for admin and operator
            if ((type == 1) || (type == 0)) {
                // Admin and operator trees get the group's type 3 node as a child. It is stored
                // under its own key, so both types share one cached entry.
                String defaultKey = String.valueOf(host.getGroupId())
                        + "_" + String.valueOf(3) + "_" + language;

                MessageNode defTemp = null;
                // On a hit, the cached entry, which is already a notifier-processed node, goes
                // through the notifier again before it is attached.
                if (cachedResults.containsKey(defaultKey)) {
                    // relink the cached default node.
                    defTemp = (MessageNode) cachedResults.get(defaultKey);
                    MessageNode defHl = host.getNotifier().process(
                            defTemp);
                    hl.addChild(defHl);
                }

                else {
                    defTemp = host.getDatabase().getBinding(host.getGroupId(),
                            3, language);
                    MessageNode defHl = host.getNotifier().process(
                            defTemp);
                    hl.addChild(defHl);
                    // Only the default child is cached here; the whole tree is stored under the
                    // main key further down.
                    cachedResults.put(defaultKey, defHl);
                }
            }

            // remember the version of the group language once.
            if (type == 1) {
                // Only the first version seen for each groupName_language is kept. Later
                // resolutions do not overwrite it, so the stored value stays fixed for the life of
                // this instance.
                if (!adminTimestamps.containsKey(host.getGroupName()
                        + "_" + language)) {
                    adminTimestamps.put(host.getGroupName() + "_"
                            + language, hl.getEncoded());
                }
            }

            else if (type == 0) {
                if (!operatorTimestamps.containsKey(host.getGroupName()
                        + "_" + language)) {
                    operatorTimestamps.put(
                            host.getGroupName() + "_" + language, hl
                                    .getEncoded());
                }
            }

            // Stored after the default child is attached, so later hits return the full tree.
            cachedResults.put(key, hl);

            return hl.buildTemplate();
        }

        else {
            // Uses id 0 and a clone from getLanguage. This mode keeps no result cache, so the tree
            // is rebuilt on every call.
            hl = new MessageNode(0, host.getGroupId(), type, language,
                    getLanguage(type, language));

            // wrap the host language node.
            hl = host.getNotifier().process(hl);

            // chain with the default main language for admin and operator
            if ((type == 1) || (type == 0)) {

                MessageNode defaultMain = null;
                // If the main language fails to load, DefaultXML's built-in main message is used;
                // the exception is logged without detail.
                try {
                    defaultMain = new MessageNode(0, host.getGroupId(),
                            3,
                            language, getMainLanguageDefaultGroup(language));
                } catch (Exception e) {
                    log.info("get default group main language error");
                    defaultMain = new MessageNode(0, host.getGroupId(),
                            3,
                            language, DefaultXML.getMainXml());
                }

                MessageNode defHl = host.getNotifier().process(
                        defaultMain);
                // Only admin and operator get the main node as a child; other types return just
                // the wrapped node of their own type.
                hl.addChild(defHl);
            }

            return hl.buildTemplate();
        }
    }

    /**
     * Get the timestamp of the operator language.
     * 
     * @param host
     *            the host
     * @param language
     *            the language
     * @return the timestamp
     */
    public final String getOperatorVersion(ChatService host,
            String language) {
        // Resolving first lets the status 3 mode record this group's version; the returned
        // template is discarded.
        resolveLanguage(host, 0, language);
        // In the other mode only loadLanguage writes versions, under "default_" keys, so only a
        // group named "default" finds one.
        if (operatorTimestamps.containsKey(host.getGroupName() + "_"
                + language)) {
            return (String) operatorTimestamps.get(host.getGroupName() + "_"
                    + language);
        } else {
            // An empty string means no version is recorded for this group and language.
            return "";
        }
    }

    /**
     * Get the timestamp of the admin language.
     * 
     * @param host
     *            the host
     * @param language
     *            the language
     * @return the timestamp
     */
    public final String getAdminVersion(ChatService host, String language) {
        // Same steps as getOperatorVersion, using type 1 and the admin map.
        resolveLanguage(host, 1, language);
        if (adminTimestamps
                .containsKey(host.getGroupName() + "_" + language)) {
            return (String) adminTimestamps.get(host.getGroupName() + "_"
                    + language);
        } else {
            return "";
        }
    }

}
