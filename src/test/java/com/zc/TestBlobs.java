package com.zc;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.zc.card.Declaration;
import com.zc.crypt.Key3DES;
import com.zc.utils.DataException;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Builds encrypted personalization blobs and limit keys from plain DGIs, the way DataManager.storeData reads them.
 */
public class TestBlobs {

	public static final String DEVICE_ID = "356938035643809";
	public static final String ROOT = "38383838383838383838383838383838";
	public static final String USER = "00A1B2000000000000000000000000FF";
	public static final String KEY = "00112233445566778899AABBCCDDEEFF";
	private static final HexFormat HEX = HexFormat.of().withUpperCase();

	/** the application context, with the phone's device id set on the shadow */
	public static Context context() {
		Context context = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(DEVICE_ID);
		return context;
	}

	public static String hex(byte[] b) {
		return HEX.formatHex(b);
	}

	public static Key3DES key(String hex) {
		Key3DES k = new Key3DES();
		k.SetKeyValue(HEX.parseHex(hex));
		return k;
	}

	/** data encrypted under the root key (KEK), as the stored keys and the encrypted record segments are */
	public static String encrypt(String hex) throws Exception {
		return hex(key(ROOT).ECBEncrypt(HEX.parseHex(hex)));
	}

	/** the key made from the device id and four digits of the user name, encrypted under the root key */
	private static Key3DES deviceKey(String digits) throws Exception {
		String id = DEVICE_ID + digits;
		while (id.length() < 32)
			id = "0" + id;
		return key(encrypt(id));
	}

	/** a limit key record: index, key under the device key, check value, user name */
	public static String limitKey(int index, String user, String key) throws Exception {
		String check = hex(key(key).ECBEncrypt(new byte[8])).substring(0, 6);
		return String.format("%02X", index) + hex(deviceKey(user.substring(2, 6)).ECBEncrypt(HEX.parseHex(key)))
				+ check + user;
	}

	public static ArrayList<String> keys(String... records) {
		return new ArrayList<>(Arrays.asList(records));
	}

	public static InputStream blob(String firstKey, String... dgis) throws Exception {
		return blobWithMac(firstKey, ROOT, dgis);
	}

	/** each DGI given as hex tag + value; the MAC is made under macKey */
	public static InputStream blobWithMac(String firstKey, String macKey, String... dgis) throws Exception {
		StringBuilder body = new StringBuilder("00".repeat(18)); // global info, no blob version
		body.append(String.format("%04X", dgis.length));
		for (String dgi : dgis)
			body.append(dgi, 0, 4).append(String.format("%04X", dgi.length() / 2 - 2)).append(dgi.substring(4));
		byte[] data = HEX.parseHex(body);
		byte[] mac = new byte[8];
		for (int i = 0; i < data.length; i++)
			mac[i % 8] ^= data[i];
		String plain = "00".repeat(57) + String.format("%08X", data.length + 8) + body + hex(key(macKey).ECBEncrypt(mac))
				+ "80";
		while (plain.length() % 16 != 0)
			plain += "00";
		return new ByteArrayInputStream(deviceKey(firstKey.substring(42, 46)).ECBEncrypt(HEX.parseHex(plain)));
	}

	public interface ThrowingRunnable {
		void run() throws DataException;
	}

	/** the status word that the call throws, 9000 when it returns */
	public static String sw(ThrowingRunnable r) {
		try {
			r.run();
			return "9000";
		} catch (DataException e) {
			return e.getMessage();
		}
	}

	/** the first limit key (KEY, USER) is handed out once; the second fails its check value; none is left */
	public static void assertLimitKeysTaken(Declaration card, int index) throws Exception {
		Object[] key = card.get_limit_key();
		assertEquals(index, key[0]);
		assertEquals(USER, key[1]);
		assertEquals(hex(key(KEY).ECBEncrypt(new byte[8])), hex(((Key3DES) key[2]).ECBEncrypt(new byte[8])));
		assertEquals("6982", sw(card::get_limit_key));
		assertEquals("6982", sw(card::get_limit_key));
	}
}
