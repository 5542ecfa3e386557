package unnamed;

import org.apache.log4j.Logger;

public class OfflineHashKeyHandler extends ClientCommandHandler
{
    private static Logger logger12 = Logger.getLogger(OfflineHashKeyHandler.class);


    @Override
	public final void handle(ClientSession session, Object object)
    {
        Message msg = (Message)object;
        ChatClient client = this.findClient(session, object);
        if (client == null)
        {
            logger12.error("error message from offineSetUserHashKey, can't find the user");
            // A session with no matching client is closed with code 1.
            session.close2(1);
            return;
        }

        // A missing "k" attribute throws here. Trimming keeps surrounding whitespace from changing
        // the computed key.
        String secret = msg.getAttribute("k").getValue();
        secret = secret.trim();
        String hashKey = client.encodeField(secret);
        client.setEncodingKey(hashKey);

        Message hashKeyReturnMessage = new Message("suhk");
        session.send(hashKeyReturnMessage);

        // Closing only after the flush lets the "suhk" reply reach the client before the session
        // closes with code 0.
        session.closeAfterFlush(0);
        logger12.debug("set my hash key to offlineset");

    }
}
