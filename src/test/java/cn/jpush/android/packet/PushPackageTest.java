/*
 * Checks the byte layouts produced by PushPackage's builders by comparing whole arrays, so a
 * single extra or missing byte fails the test.
 */
package cn.jpush.android.packet;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushPackageTest {

	@Test
	public void buildsPacketsByteForByte() {
		// Each int becomes four big-endian bytes, so the three values 1, 2 and 3 give twelve
		// bytes.
		assertArrayEquals(new byte[] {0, 0, 0, 1, 0, 0, 0, 2, 0, 0, 0, 3}, PushPackage.buildIntPacket(1, 2, 3));
		assertArrayEquals(new byte[] {0, 0, 0, 7, 0, 0, 0, 1, 'h', 'i'}, PushPackage.buildStringPacket("hi"));
		// A null string gives the same eight-byte header as "hi", with no payload after it.
		assertArrayEquals(new byte[] {0, 0, 0, 7, 0, 0, 0, 1}, PushPackage.buildStringPacket(null));
		// The expected layout is 0x0102 as two bytes, then the byte 9, then 256 as eight
		// big-endian bytes ending in 0x01, 0x00.
		assertArrayEquals(new byte[] {0x01, 0x02, 9, 0, 0, 0, 0, 0, 0, 0x01, 0x00}, PushPackage.buildFrame(0x0102, (byte) 9, 256));
		assertArrayEquals(new byte[] {'t', 'k', 5}, PushPackage.buildTaggedPacket("tk", (byte) 5));
	}

	@Test
	public void emptyOrNullTokenLeavesOnlyTheCommand() {
		assertArrayEquals(new byte[] {5}, PushPackage.buildTaggedPacket(null, (byte) 5));
		assertArrayEquals(new byte[] {5}, PushPackage.buildTaggedPacket("", (byte) 5));
	}

	@Test
	public void commandIsWrittenOnlyForProtocolTypeTen() {
		assertArrayEquals(new byte[] {'c', 'k'}, PushPackage.buildPacket("c", 10, "k"));
		assertArrayEquals(new byte[] {'k'}, PushPackage.buildPacket("c", 9, "k"));
	}
}
