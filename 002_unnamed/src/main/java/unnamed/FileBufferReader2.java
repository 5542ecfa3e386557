/*
 * Contract that reads a file's content into a MINA IoBuffer.
 */
package unnamed;

import java.io.File;

import org.apache.mina.common.IoBuffer;

public interface FileBufferReader2 {
	
	IoBuffer toBuffer(File contentFile);
	
}
