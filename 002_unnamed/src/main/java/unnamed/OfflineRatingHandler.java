/*
 * Records a rating that a visitor sends for its staff client, then closes the session. The rating
 * in attribute r is counted for that staff, and a notice goes out through RateHandler. This
 * happens only while the staff still lists the visitor's user id as a recent name; otherwise the
 * request is just logged as already rated. An unknown client closes the session with code 1, and
 * the normal path closes it with 0.
 */
package unnamed;

import org.apache.log4j.Logger;

public class OfflineRatingHandler extends ClientCommandHandler {
  private static Logger LOG = Logger.getLogger(OfflineRatingHandler.class);

  @Override
  public final void handle(ClientSession session, Object message) {
    Message request = (Message)message;

    ChatClient visitor = findClient(session, message);
    if (null == visitor) {
      LOG.error("error message from offlineRate, can't find the user");
      session.close2(1);
      return;
    }

    // Non-visitors, a closed group or a visitor with no staff end the handler here without closing
    // the session.
    if (!visitor.isVisitor())
      return;

    ChatService cGroup = visitor.getGroupRef();
    if (!cGroup.isOpen())
      return;

    ChatClient staff = visitor.getStaffClient();
    if (null == staff)
      return;

    // check if the rating has received
    if (staff.hasRecentName(visitor.getUserId())) {
      int rating = Integer.parseInt(request.getAttribute("r").getValue());

      staff.addSentCount(rating);
      staff.incrementMissedCount();

      RateHandler.sendRatingNotice(cGroup, visitor.getRoom(), staff, visitor.getUserId(), visitor.getNickname(), visitor.getIp(), rating, visitor.getVisitorInfo(), visitor.getVisitorInfo().getId());

      LOG.info("offline user " + visitor.getUserId() + "rating " + rating);
    }
    else {
      LOG.info("already rated, forget about him");
    }
    session.close2(0);
  }
}
