/*
 * Edits a group's predefined-message folders in memory and in the database. "a" selects insert
 * (0), delete (1) or rename (2). "label" names the folder and "message" the item. "level" chooses
 * between renaming a folder and renaming an item. Nothing is sent back to the client.
 */
package unnamed;

import org.apache.log4j.Logger;

public class PreDefinedMessageHandler extends AbstractClientMessageHandler {


	private static final Logger logger21 = Logger.getLogger(PreDefinedMessageHandler.class);

	@Override
	public final void handle(ClientSession session, Object msg) {
	
        int folderId;
        int messageId;
        int action;

      Message request = (Message) msg;
      ChatClient myself = this.findUser(session, msg);
      if ( myself == null ) {
              return;
      }

      ChatService group = myself.getGroupRef();

      if ( !myself.isAdmin() && !myself.isStaff() ) {
              logger21.info("PreDefined message error, only admin or staff can edit");
              return;
      }
      // A non-numeric "a" makes parseInt throw NumberFormatException.
      action = Integer.parseInt(request.getAttribute("a").getValue());
      String predefinedLabel = request.getAttribute("label").getValue();
      String predefinedMsg = request.getAttribute("message").getValue();
      folderId = 0;
      messageId = 0;
      ItemRegistry[] folders = group.getFolders();
      // Without "level", the value is "-1", which matches neither rename branch.
      String levelVal = "-1";
      ItemRegistry item = null;
      if ( request.getAttribute("level") != null ) {
              levelVal = request.getAttribute("level").getValue();
      }
      // The new name defaults to the current message label when "new" is absent.
      String nv = predefinedMsg;
      if ( request.getAttribute("new") != null ) {
              nv = request.getAttribute("new").getValue();
      }
      
      for ( int i = 0; i < folders.length; i++ ) {
              // Folder and item names match ignoring case. The folder loop does not stop at a
              // match, so later folders with the same name are also scanned.
              if ( folders[i].getName().equalsIgnoreCase(predefinedLabel) ) {
                      folderId = folders[i].getId();
                      // A folder rename persists the new name and stops the scan without looking
                      // at items.
                      if ( levelVal.equals("0") && action == 2 ) {
                              //rename category
                              folders[i].setName(nv);
                              group.getDatabase().onStringEventC(folderId, nv);
                              break;
                      }
                      NamedValue[] vals = folders[i].getItems();
                      for ( int j = 0; j < vals.length; j++ ) {
                              if ( vals[j].getLabel().equalsIgnoreCase(predefinedMsg) ) {
                                      messageId = vals[j].getNumber();
                                      if ( action == 1 ) {
                                              folders[i].removeItem(String.valueOf(messageId));
                                              group.getDatabase().isEnabledD(messageId);
                                              // vals is the array read before the removal, so a
                                              // length of 1 means the folder is now empty. The
                                              // folder is then deleted in the database and in the
                                              // group. Example: folder 7 holding only item 12
                                              // gives removeItem("12"), isEnabledD(12),
                                              // isEnabledE(7) and removeFolder("7").
                                              if ( vals.length == 1 ) {
                                                      group.getDatabase().isEnabledE(folderId);
                                                      group.removeFolder(String.valueOf(folderId));
                                              }
                                              break;
                                      }

                                      // An item rename needs level "1". Any other action on a
                                      // matched item only records messageId.
                                      if ( action == 2 && levelVal.equals("1") ) {
                                              vals[j].setLabel(nv);
                                              group.getDatabase().onStringEventB(messageId, nv);
                                      }
                                      break;
                              }
                      }
              }
      }

      // Inserts only when no message matched, since messageId 0 means not found. An unmatched label
      // first creates a folder at level index 0, in the database and in memory, and its new id is
      // used for the value.
      if ( action == 0 && messageId == 0 ) {
              //insert
              int levelIdx = 0;
              ItemRegistry folder = null;
              if ( folderId == 0 ) {
                      // The folder is created at level index 0 under the request's label.
                      folderId = group.getDatabase().countByGroup(group.getGroupId(), levelIdx, predefinedLabel);
                      folder = new ItemRegistry();
                      folder.setId(folderId);
                      folder.setName(predefinedLabel);
                      group.addFolder(folder);
              } else {
                      folder = group.getFolder(String.valueOf(folderId));
              }
              // The number returned by the database becomes the new item's number in memory.
              messageId = group.getDatabase().countByName(folderId, predefinedMsg);
              NamedValue val = new NamedValue();
              val.setNumber(messageId);
              val.setLabel(predefinedMsg);
              folder.addItem(val);
      }
}

}
