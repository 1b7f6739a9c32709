/*
 * The status word is carried as the message and read back with getMessage.
 */
package com.zc.utils;

/**
 * 数据错误，message 为状态字（如 "8002"、"6985"）
 */
public class DataException extends Exception {

	public DataException(String sw) {
		super(sw);
	}
}
