/*
 * Saves an edited language template. The node's template is cloned and merged with the default XML
 * for the node's type, and only when that merge succeeds is the result stored and put back on the
 * node. Storing means writing an XML file under etc/groups/default/lang/<kind>/, unless the path
 * config's version status is 3, in which case it goes to the group database as a tagged event.
 */
package unnamed;

import static com.alsara.jchat.AppConfig.fileSeparator;

import java.io.File;

import com.alsara.core.util.XmlUtil;
import com.alsara.jchat.AppConfig;
import com.alsara.jchat.metadata.DefaultXML;

import org.jdom.Document;

public final class LanguageFileHandler extends SessionHandler2 {
    public LanguageFileHandler(final ChatService chatService) {
        super(chatService);
    }

    public final MessageNode process(final MessageNode node) {
        // Cloning keeps the node's own template unchanged when the merge fails or the id is
        // refused.
        final Message template = node.getTemplate().clone();
        if (mergeTemplate(DefaultXML.getXmlByType(node.getType()), template)) {
            if (AppConfig.getPathConfig().getVersionInfo().getStatus() != 3) {
                final Message msg = template;
                String fn = "";
                final int type = node.getType();
                final String id = node.getContent();
                final String baseName = "language_" + id + ".xml";
                // An id carrying a path part is refused: id "../x" makes "language_../x.xml",
                // whose file name is "x.xml", so the node comes back unchanged and nothing is
                // written.
                if (!new File(baseName).getName().equals(baseName)) {
                    return node;
                }
                // Types 0 to 5 pick the operator, admin, bot, main, dc or client folder; for
                // example type 2 with id "en" writes etc/groups/default/lang/bot/language_en.xml,
                // joined with the platform separator.
                switch (type) {
                    case 0:
                        fn = "etc" + fileSeparator + "groups" + fileSeparator + "default" + fileSeparator
                                + "lang" + fileSeparator + "operator" + fileSeparator + "language_" + id + ".xml";
                        break;
                    case 1:
                        fn = "etc" + fileSeparator + "groups" + fileSeparator + "default" + fileSeparator
                                + "lang" + fileSeparator + "admin" + fileSeparator + "language_" + id + ".xml";
                        break;
                    case 2:
                        fn = "etc" + fileSeparator + "groups" + fileSeparator + "default" + fileSeparator
                                + "lang" + fileSeparator + "bot" + fileSeparator + "language_" + id + ".xml";
                        break;
                    case 3:
                        fn = "etc" + fileSeparator + "groups" + fileSeparator + "default" + fileSeparator
                                + "lang" + fileSeparator + "main" + fileSeparator + "language_" + id + ".xml";
                        break;

                    case 4:
                        fn = "etc" + fileSeparator + "groups" + fileSeparator + "default" + fileSeparator
                                + "lang" + fileSeparator + "dc" + fileSeparator + "language_" + id + ".xml";
                        break;
                    case 5:
                        fn = "etc" + fileSeparator + "groups" + fileSeparator + "default"
                                + fileSeparator + "lang" + fileSeparator + "client" + fileSeparator + "language_" + id + ".xml";
                        break;
                }
                final Document doc = Services.getInstance().getCodec().toDocument(msg);

                XmlUtil.write(doc, fn);
            } else {
                // In this branch the merged template is passed as text along with the node's id,
                // depth, type and content, and no file is written.
                getGroup().getDatabase().onTaggedEvent(node.getId(), node.getDepth(), node.getType(),
                        node.getContent(), template.toString());
            }
            node.setTemplate(template);
        }
        return node;
    }
}
