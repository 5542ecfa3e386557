package unnamed;

import org.apache.mina.common.IoBuffer;

final class PacketBuffer {
	private final IoBuffer buffer;
	private int length = 0;

	PacketBuffer(NullTerminatedDecoder decoder) {
		buffer = IoBuffer.allocate(80).setAutoExpand(true);
	}

	public IoBuffer getBuffer() {
		return buffer;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public void append(IoBuffer input) {
		this.buffer.put(input);
	}

}
