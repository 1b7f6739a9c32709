/*
 * Before each test, personalizes application type 1 through DataManager from one blob and two
 * limit key records. The tests then check how MasterCardInit reads data back, how its update calls
 * rewrite stored values, how it hands out limit keys, and that stored keys come back decrypted.
 */
package com.zc.card;

import android.content.Context;

import com.zc.pers.DataManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.zc.TestBlobs.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class MasterCardInitTest {

	static final String IDN = "0F1E2D3C4B5A69788796A5B4C3D2E1F0";
	static final String MAC = "FEDCBA98765432100123456789ABCDEF";
	static final String FCI = "6F0F8407A0000000041010A50450024D43";

	private String first;
	private MasterCardInit card;

	@Before
	public void setUp() throws Exception {
		Context context = context();
		first = limitKey(3, USER, KEY);
		// Keeps the 34 characters of index and encrypted key but zeroes the six-character check
		// value, so get_limit_key answers 6982 for this record.
		String badCheck = limitKey(4, USER, KEY).substring(0, 34) + "000000" + USER;
		// The same encrypted 8 bytes fill all five DGIs from 8201 to 8205, which is why the fifth
		// private key value reads back as 0102030405060708.
		String priv = encrypt("0102030405060708");
		// The 57 value is stored decrypted, with its 80 00 padding removed, so the record shrinks
		// by three bytes: storedDataIsRead sees 702E come back as 702B, and the record ends in 57
		// 05 1122334455.
		assertEquals("9000", new DataManager(context).initHCEEnvironment(blob(first,
				"0101" + "702E5A0854133300896000105F340101" + "8C089F02069A039F3704" + "8D048A02910A"
						+ "9F49039F3704" + "5708" + encrypt("1122334455800000"),
				"A001" + FCI, "A002" + "D5020001D6020002", "A004" + "8000", "A005" + "82021980940408010100",
				"A006" + encrypt(IDN), "A00A" + "00".repeat(17), "8000" + encrypt(KEY) + encrypt(MAC) + "00".repeat(16),
				"8201" + priv, "8202" + priv, "8203" + priv, "8204" + priv, "8205" + priv,
				"B002" + "D703010203CE03040506", "B005" + "8202000094020801"), keys(first, badCheck), 1));
		card = new MasterCardInit(context);
	}

	@Test
	public void statusFlagIsKept() throws Exception {
		assertEquals(1, card.getStatusFlag());
		card.setStatusFlag((byte) 0x10);
		assertEquals(16, card.getStatusFlag());
	}

	@Test
	public void storedDataIsRead() throws Exception {
		assertEquals("5413330089600010", hex(card.get_trans_data("5A")));
		assertTrue(card.get_file_record("0101").startsWith("702B"));
		assertTrue(card.get_file_record("0101").endsWith("57051122334455"));
		assertEquals("6a82", sw(() -> card.get_file_record("9999")));
		assertEquals("08820200009402" + "0801", hex(card.get_gpo_response()));
		assertEquals("9F02069A039F3704", hex(card.get_CDOL1()));
		assertEquals("8A02910A", hex(card.get_CDOL2()));
		assertEquals("00FFFFFFFF06FF09FFFFFFFF" + "FF".repeat(12) + "0200FFFFFFFF", hex(card.get_Dol_Offset()));
		assertEquals("0D0C04", hex(card.get_C001()).substring(0, 6));
		assertEquals(128, card.get_public_key_length());
		assertEquals(FCI, hex(card.get_fci()));
	}

	@Test
	public void templatesAreUpdatedWhereTheCodeSays() throws Exception {
		byte[] data = { 9, 8, 7, 6, 5, 4 };
		// The A002 data holds D5 with value 0001 and D6 with value 0002. Writing D6's two bytes
		// from data turns 0002 into 0908.
		card.update_A002_by_tag((short) 0xd6, data, (short) 0, (short) card.get_len_by_tag((short) 0xd6));
		assertEquals("00010908", hex(card.get_trans_data("A002")));
		card.update_A005_by_tag((short) 0x82, data, (short) 0, card.get_len_by_tag((short) 0x82));
		card.update_A005_by_tag((short) 0x94, data, (short) 2, card.get_len_by_tag((short) 0x94));
		// Start offset 2 takes bytes from index 2 of data, so the four bytes under 94 become
		// 07060504; the read-back begins with the total length 0A.
		assertEquals("0A820209089404" + "07060504", hex(card.get_trans_data("A005")));
		card.update_B002_by_tag((short) 0xce, data, (short) 0, card.get_len_by_tag((short) 0xce));
		assertEquals("010203090807", hex(card.get_trans_data("B002")));
		card.update_B005_by_tag((short) 0xd8, data, (short) 4, card.get_len_by_tag((short) 0xd8));
		card.update_B005_by_tag((short) 0xd9, data, (short) 0, card.get_len_by_tag((short) 0xd9));
		// The B005 updates show up in the GPO response: d8 at offset 4 writes 0504 into the 82
		// value, and d9 writes 0908 into the 94 value.
		assertEquals("088202050494020908", hex(card.get_gpo_response()));
		card.update_A00A_by_tag((short) 3, data, (short) 0, (short) 2);
		assertEquals("0000000908", hex(card.get_trans_data("A00A")).substring(0, 10));
		card.update_C001_by_tag((short) 1, data, (short) 0, (short) 1);
		assertEquals("0D0904", hex(card.get_C001()).substring(0, 6));
		assertEquals("6a86", sw(() -> card.get_len_by_tag((short) 0x50)));
	}

	@Test
	public void limitKeyIsTakenOnceAndCheckedOnTheDevice() throws Exception {
		assertLimitKeysTaken(card, 3);
	}

	@Test
	public void storedKeysAreDecryptedUnderTheRootKey() throws Exception {
		byte[] zero = new byte[8];
		// Key3DES exposes no key value, so each key is compared by encrypting a zero block under
		// both keys.
		assertEquals(hex(key(IDN).ECBEncrypt(zero)), hex(card.get_IDN_key().ECBEncrypt(zero)));
		assertEquals(hex(key(MAC).ECBEncrypt(zero)), hex(card.get_MAC_key().ECBEncrypt(zero)));
		String[] priv = card.get_private_key_value();
		assertEquals(5, priv.length);
		assertEquals("0102030405060708", priv[4]);
	}
}
