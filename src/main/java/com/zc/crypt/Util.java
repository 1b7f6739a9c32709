/*
 * Hex conversion and array slicing for the crypt package, with the hex work done by BasicUtil.
 */
package com.zc.crypt;

import com.zc.utils.BasicUtil;

import java.util.Arrays;

public class Util {

	public static String byte2hex(byte[] b) {
		return BasicUtil.bytesToHexString(b, 0, b.length);
	}

	public static byte[] hex2byte(String hex) {
		return BasicUtil.hexStringToBytes(hex);
	}

	/**
	 * 取 src[from, to) 的字节
	 */
	public static byte[] SubBytes(byte[] src, int from, int to) {
		return Arrays.copyOfRange(src, from, to);
	}
}
