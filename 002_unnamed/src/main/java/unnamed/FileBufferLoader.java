/*
 * Reads a whole file into a freshly allocated IoBuffer that is flipped and ready for reading.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

import org.apache.mina.common.IoBuffer;

/**
 * Reads the content of a file into an IoBuffer.
 * 
 * @see IoBuffer
 */
public final class FileBufferLoader implements FileBufferReader2 {
    public final IoBuffer toBuffer(File file) {
        RandomAccessFile file2 = null;
        FileChannel ch = null;
        try {
            // The buffer capacity is the file length cast to int.
            final IoBuffer buffer = IoBuffer.allocate((int) file.length());
            file2 = new RandomAccessFile(file, "r");
            ch = file2.getChannel();
            ch.read(buffer.buf());
            // Flipping sets the limit to the bytes read and the position to zero, so callers read
            // from the start.
            buffer.flip();
            return buffer;
        } catch (IOException e) {
            throw sneakyThrow(e);
        } finally {
            // Both handles are closed in finally, and close errors are ignored so they cannot hide
            // the result.
            if (ch != null) {
                try { ch.close(); } catch (Exception ignored) { }
            }
            if (file2 != null) {
                try { file2.close(); } catch (Exception ignored) { }
            }
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At the call site T is inferred as an unchecked type, so the IOException is rethrown
        // without being declared. The throw never returns, so "throw sneakyThrow(e)" compiles.
        throw (T) thrown;
    }

}
