/*
 * Wraps a double-length 3DES key and runs raw ECB encryption or decryption with no padding, so
 * data must be a whole number of 8-byte blocks. SetKeyValue has to be called first, because run
 * initialises the cipher with the stored key.
 */
package com.zc.crypt;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 双倍长（16字节）3DES 密钥，ECB 模式，不填充
 */
public class Key3DES {

	private SecretKeySpec key;

	public void SetKeyValue(String hexKey) {
		SetKeyValue(Util.hex2byte(hexKey));
	}

	public void SetKeyValue(byte[] value) {
		byte[] k = new byte[24]; // K1 K2 K1
		// Only the first 16 bytes of value are read; the first 8 are copied again to the end to
		// make the 24 bytes DESede expects.
		System.arraycopy(value, 0, k, 0, 16);
		System.arraycopy(value, 0, k, 16, 8);
		key = new SecretKeySpec(k, "DESede");
	}

	public byte[] ECBEncrypt(byte[] data) throws Exception {
		return run(Cipher.ENCRYPT_MODE, data);
	}

	public byte[] ECBDecrypt(byte[] data) throws Exception {
		return run(Cipher.DECRYPT_MODE, data);
	}

	private byte[] run(int mode, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
		cipher.init(mode, key);
		return cipher.doFinal(data);
	}
}
