/*
 * Wraps a MINA IoSession with a per-connection attachment and a sequence counter; subclasses
 * decide how a Message is written.
 */
package unnamed;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.WriteFuture;

public abstract class ClientSession {
    private IoSession session;
    private Object attachment;
    /**
     * Starts at -1 so the first nextSequence call returns 0, then 1, 2 and so on; the atomic
     * increment keeps numbers unique across threads.
     */
    private AtomicLong counter = new AtomicLong(-1);

    public ClientSession(IoSession session) {
        this.session = session;
    }

    public final IoSession getSession() {
        return session;
    }

    public abstract WriteFuture send(Message message);

    /**
     * The cause argument is ignored here; the session closes at once, unlike closeAfterFlush,
     * which lets pending writes go out first.
     */
    public void close2(int cause) {
        session.close();
    }

    public void closeAfterFlush(int cause) {
        session.closeOnFlush();
    }

    public final boolean isConnected() {
        return session.isConnected();
    }

    public final InetAddress getRemoteAddress() {
        // The cast assumes a socket transport and throws ClassCastException for any other address
        // type.
        return ((InetSocketAddress) session.getRemoteAddress()).getAddress();
    }

    public final Object getAttachment() {
        return attachment;
    }

    public final void setAttachment(Object attachment) {
        this.attachment = attachment;
    }

    public final long nextSequence() {
        return counter.incrementAndGet();
    }
}
