/*
 * Answers a client's InitLang request with the language entry that LanguageManager resolves from
 * the client's group, the numeric type and the name in the request. A non-numeric type makes
 * Integer.parseInt throw before any reply is sent.
 */
package unnamed;

import org.apache.log4j.Logger;

public class InitLangHandler extends AbstractClientMessageHandler {

  static {
    Logger.getLogger(InitLangHandler.class);
  }

  @Override
  public final void handle(ClientSession session, Object message) {
    Message request = (Message)message;

    ChatClient staff = findUser(session, message);
    if (null == staff)
      return;
    if (staff != null) {
      String langname = request.getAttribute("name").getValue();
      int langtype = Integer.parseInt(request.getAttribute("type").getValue());

      Message langNode = LanguageManager.getInstance().resolveLanguage(staff.getGroupRef(), langtype, langname);

      Message response = new Message("InitLang");
      response.addChild(langNode.clone());
      staff.getConnection().send(response);
    }
  }
}
