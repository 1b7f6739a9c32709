/*
 * Small byte helpers for card code; the two tag functions simply forward to BasicUtil.
 */
package com.zc.card;

import com.zc.utils.BasicUtil;

public class JUtils {

	/**
	 * Widens a byte to the range 0..255, so (byte) 0xC8 gives 200 instead of -56.
	 */
	public static short makeUnsignedShortByte(byte b) {
		return (short) (b & 0xff);
	}

	/**
	 * @return value 的第 n 位（最低位为第 1 位）是否为 1
	 */
	public static boolean z_CheckBit(byte value, byte n) {
		return ((value >> (n - 1)) & 0x01) != 0;
	}

	public static short sGetTag(byte[] buf, int offset) {
		return BasicUtil.sGetTag(buf, offset);
	}

	public static short sGetTagLen(short tag) {
		return BasicUtil.sGetTagLen(tag);
	}
}
