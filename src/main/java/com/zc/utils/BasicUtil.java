/*
 * Byte and hex helpers, plus a minimal TLV and DOL walker. Hex output is upper case, and hex input
 * is parsed two characters per byte. removeWrongFormateLimitKey is the only method here that
 * touches storage: it opens DataUtil, rewrites the K001 row and closes it again.
 */
package com.zc.utils;

import com.zc.pers.DataUtil;

public class BasicUtil {

	private static final String HEX = "0123456789ABCDEF";

	public static byte[] hexStringToBytes(String hex) {
		byte[] out = new byte[hex.length() / 2];
		for (int i = 0; i < out.length; i++) {
			// The array length rounds down, so an odd-length string loses its last character. A
			// pair that isn't hex throws NumberFormatException.
			out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return out;
	}

	public static String bytesToHexString(byte[] src, int offset, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = offset; i < offset + len; i++) {
			sb.append(HEX.charAt((src[i] >> 4) & 0x0f)).append(HEX.charAt(src[i] & 0x0f));
		}
		return sb.toString();
	}

	/**
	 * 同 bytesToHexString，字节逆序
	 */
	public static String bytesToHexStringR(byte[] src, int offset, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = offset + len - 1; i >= offset; i--) {
			sb.append(bytesToHexString(src, i, 1));
		}
		return sb.toString();
	}

	/**
	 * 大端序
	 */
	public static int bytesToInt(byte[] src, int offset, int len) {
		int value = 0;
		for (int i = offset; i < offset + len; i++) {
			value = (value << 8) | (src[i] & 0xff);
		}
		return value;
	}

	public static short getShort(byte[] src, int offset) {
		return (short) bytesToInt(src, offset, 2);
	}

	public static void v_arrayXOR(byte[] dest, int destOffset, byte[] src, int srcOffset, int len) {
		for (int i = 0; i < len; i++) {
			dest[destOffset + i] ^= src[srcOffset + i];
		}
	}

	/**
	 * 去掉 data[offset, end] 末尾的 80 00.. 填充
	 * 
	 * @return 填充之前的数据长度
	 */
	public static int removePadding(byte[] data, int offset, int end) {
		int i = end;
		while (i > offset && data[i] == 0) {
			i--;
		}
		// Example: for bytes 11 22 80 00 00 with offset 0 and end 4, i stops at 2 and data[2] is
		// 0x80, so 2 is returned. Without a trailing 80, the full length end-offset+1 is returned.
		return (data[i] == (byte) 0x80) ? i - offset : end - offset + 1;
	}

	public static short sGetTag(byte[] buf, int offset) {
		// A first byte whose low five bits are all set starts a two-byte tag, so 9F 37 gives
		// 0x9F37, while 5A alone gives 0x005A.
		if ((buf[offset] & 0x1f) == 0x1f) {
			return getShort(buf, offset);
		}
		return (short) (buf[offset] & 0xff);
	}

	public static short sGetTagLen(short tag) {
		return (short) (((tag & 0xff00) != 0) ? 2 : 1);
	}

	/**
	 * isTLV 为 true 时在 buf[offset, offset+len) 的 TLV 数据中（进入结构模板）查找 tag，返回其长度字节的位置；
	 * 为 false 时在 DOL 中查找 tag，返回其值在 DOL 所描述数据中的偏移，tag 为 0 时返回数据总长。
	 * 
	 * @return 找不到时返回 -1
	 */
	public static int sTagTrace(short tag, byte[] buf, int offset, int len, boolean isTLV) {
		int end = Math.min(offset + len, buf.length);
		int pos = offset;
		int dataOffset = 0;
		while (pos < end) {
			int lenPos = pos + (((buf[pos] & 0x1f) == 0x1f) ? 2 : 1);
			if (lenPos >= end) {
				break;
			}
			short t = sGetTag(buf, pos);
			if (t == tag && tag != 0) {
				return isTLV ? lenPos : dataOffset;
			}
			// Only a single length byte is read.
			int l = buf[lenPos] & 0xff;
			boolean constructed = (buf[pos] & 0x20) != 0; // 结构模板：进入其值继续查找
			dataOffset += l;
			// In TLV mode a primitive element is skipped by its length and a constructed one is
			// entered. DOL entries have no value, so only dataOffset grows. Example: for DOL 9F02
			// 06 9A 03, searching 9A returns 6 and searching 0 returns 9.
			pos = lenPos + 1 + ((isTLV && !constructed) ? l : 0);
		}
		return (tag == 0 && !isTLV) ? dataOffset : -1;
	}

	/**
	 * K001 中的限制密钥为每条72位十六进制数的记录，删除格式不符的部分，保存余下的记录和条数
	 */
	public static void removeWrongFormateLimitKey(DataUtil dataUtil, int type) {
		dataUtil.open();
		Object[] res = dataUtil.get_value_by_tag("K001", type);
		if (res != null) {
			String keys = String.valueOf(res[2]);
			StringBuilder kept = new StringBuilder();
			// Steps through the text 72 characters at a time and drops a partial tail. Each kept
			// record is exactly 72 characters, so kept.length()/72 is the new count.
			for (int i = 0; i + 72 <= keys.length(); i += 72) {
				String record = keys.substring(i, i + 72);
				if (record.matches("[0-9A-Fa-f]{72}")) {
					kept.append(record);
				}
			}
			dataUtil.update_limitKey_by_type("K001", kept.length() / 72, kept.toString(), false, type);
		}
		dataUtil.close();
	}
}
