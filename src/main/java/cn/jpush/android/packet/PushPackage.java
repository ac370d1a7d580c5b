/*
 * Static helpers that build outgoing byte arrays by writing fields in a fixed order into a
 * ByteWriter and returning its bytes. Strings go in as UTF-8. The methods share no state, so they
 * can be called in any order.
 */
package cn.jpush.android.packet;

import android.text.TextUtils;

import cn.jpush.android.helper.Logger;

public class PushPackage {

	/**
	 * 创建数据包：
	 * 
	 * @param cmd
	 * @param protocolType
	 * @param appKey
	 * @return
	 */
	public static byte[] buildPacket(String cmd, int protocolType, String appKey) {
		ByteWriter writer = new ByteWriter(8192);
		// 仅当 protocolType 为 10 时写入 cmd
		if (protocolType == 10) {
			// For any protocolType other than 10, the packet holds only the appKey bytes.
			writer.writeBytes(stringToUtf8Bytes(cmd));
		}
		writer.writeBytes(stringToUtf8Bytes(appKey));
		return writer.toByteArray();
	}

	public static byte[] buildFrame(int frameType, byte frameSerial,
			long receivedBytes) {
		ByteWriter writer = new ByteWriter(128);
		// Fields are written type, serial, byte count; a reader must take them in this same order.
		writer.writeShort(frameType);
		writer.writeByte(frameSerial);
		writer.writeLong(receivedBytes);
		return writer.toByteArray();
	}

	/**
	 * 构建数据包，token 为空时写入空字节数组
	 * 
	 * @param token
	 * @param nCmd
	 * @return
	 */
	public static byte[] buildTaggedPacket(String token, byte nCmd) {
		ByteWriter writer = new ByteWriter(8192);
		// A null or empty token adds no bytes, so nCmd becomes the first byte.
		writer.writeBytes(TextUtils.isEmpty(token) ? new byte[0] : stringToUtf8Bytes(token));
		writer.writeByte(nCmd);
		return writer.toByteArray();
	}

	/**
	 * 构建字符串数据包，固定写入 7 和 1
	 * 
	 * @return
	 */
	public static byte[] buildStringPacket(String szBuffSend) {
		ByteWriter writer = new ByteWriter(128);
		writer.writeInt(7);
		writer.writeInt(1);
		// Both null and "" add nothing after the two ints.
		writer.writeBytes(szBuffSend != null ? stringToUtf8Bytes(szBuffSend)
				: new byte[0]);
		return writer.toByteArray();
	}

	public static byte[] stringToUtf8Bytes(String src) {
		try {
			return src.getBytes("UTF-8");
		} catch (Throwable e) {
			Logger.ee("PushPackage", "stringToUtf8Bytes error:"
					+ e.getMessage());
		}
		// Falls back to the platform default charset; a null src throws again here after being
		// logged.
		return src.getBytes();
	}
	
	// 构建Int类型数据包
	public static byte[] buildIntPacket(int nMsgID, int nMethod,int nFlag) {
		ByteWriter writer = new ByteWriter(128);
		writer.writeInt(nMsgID);
		writer.writeInt(nMethod);
		writer.writeInt(nFlag);
		return writer.toByteArray();
	}

}
