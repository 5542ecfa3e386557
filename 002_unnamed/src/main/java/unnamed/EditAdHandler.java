package unnamed;

import java.util.List;

import org.apache.log4j.Logger;

import com.alsara.jchat.AppConfig;

/**
 * 
 * ADS processor
 * @see ChatService
 * @see BroadcastItem
 * 
 */

public class EditAdHandler extends AbstractClientMessageHandler {

  static {
    Logger.getLogger(EditAdHandler.class);
  }
  
  public EditAdHandler() {
    super();
  }

  @Override
  public final void handle(final ClientSession session, final Object message) {
    final Message incoming = (Message) message;
    
    // find the context for the client that send this message
    final ChatClient client = findUser(session, message);
    if (client == null) {
      return;
    }
    
    if (!client.isStaff()) {
      return;
    }
  	if (AppConfig.getPathConfig() instanceof PolicyRequestHandler && !AppConfig.isReservedName(client.getUserId())) {
      return;
    }
    
    final ChatService chatService = client.getGroupRef();
    final int timeDuration = Integer.parseInt(incoming.getAttribute("duration").getValue());
    final String note = incoming.getAttribute("msg").getValue();
    final int type = Integer.parseInt(incoming.getAttribute("type").getValue());
    String link = "";
    if (incoming.getAttribute("link") != null) {
      link = incoming.getAttribute("link").getValue();
    }

    final int seq = Integer.parseInt(incoming.getAttribute("seq").getValue());        
    final int itemId = Integer.parseInt(incoming.getAttribute("id").getValue());
    final BroadcastItem item = chatService.getSlot(itemId);
    item.setDuration(timeDuration);
    item.setLink(link);
    item.setMsg(note);
    item.setSeq(seq);
    item.setType(type);
    
    chatService.getDatabase().onAccountEventB(chatService.getGroupId(), item);
    
    final Message response = new Message("EditAD");
    response.addChild(item.toXml());
   
    // echo change back
    client.getConnection().send(response);
    
    // update group document
    final XmlMessageDecoder decoder = Services.getInstance().getCache();
    final XmlWriter writer = Services.getInstance().getCodec();
    final Message document = decoder.documentToMessage(chatService.document);
    final Message advertisements = document.getChild("advertisement");
    final List messages = advertisements.getChildren();
    for (int i = 0; i < messages.size(); i++) {
      final Message advertisement = (Message) messages.get(i);
      if (advertisement.getAttribute("id").getValue().equals(String.valueOf(itemId))) {
        /// found it
        advertisement.putAttribute("duration", String.valueOf(timeDuration));
        advertisement.putAttribute("msg", note);
        advertisement.putAttribute("type", String.valueOf(type));
        advertisement.putAttribute("link", link);
        advertisement.putAttribute("seq", String.valueOf(seq));
      }
    }
    chatService.document = writer.toDocument(document.clone());
    chatService.saveDocument();
    chatService.putSlot(itemId, item);
  }
}
