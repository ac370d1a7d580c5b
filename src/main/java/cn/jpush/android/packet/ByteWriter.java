/*
 * Serializes packet fields into a growing in-memory buffer in call order, numbers most significant
 * byte first; toByteArray returns everything written so far.
 */
package cn.jpush.android.packet;

import java.io.ByteArrayOutputStream;

/**
 * Writes a packet's fields one after another, numbers big-endian, byte arrays as they are.
 */
public class ByteWriter {

	private final ByteArrayOutputStream out;

	public ByteWriter(int capacity) {
		out = new ByteArrayOutputStream(capacity);
	}

	public void writeBytes(byte[] bytes) {
		out.write(bytes, 0, bytes.length);
	}

	public void writeByte(byte value) {
		out.write(value);
	}

	public void writeShort(int value) {
		writeNumber(value, 2);
	}

	public void writeInt(int value) {
		writeNumber(value, 4);
	}

	public void writeLong(long value) {
		writeNumber(value, 8);
	}

	private void writeNumber(long value, int size) {
		// Only the low size bytes survive, because each write keeps the lowest eight bits. For
		// example, writeShort(0x1234) writes 0x12 then 0x34.
		for (int shift = (size - 1) * 8; shift >= 0; shift -= 8) {
			out.write((int) (value >>> shift));
		}
	}

	public byte[] toByteArray() {
		return out.toByteArray();
	}
}
