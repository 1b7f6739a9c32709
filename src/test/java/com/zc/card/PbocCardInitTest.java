/*
 * Personalizes type 2 or type 4 from four fixed DGIs plus limit keys, then checks what
 * PbocCardInit gives back: the status flag, stored elements, file records, DOL offsets, limit
 * keys, an internal template and the transaction log.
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
public class PbocCardInitTest {

	static final String[] DGIS = { "0101" + "70125A0862123456789012345F340101" + "5708",
			"9103" + "A514" + "9F38099F66049F02069F3704" + "BF0C059F4D020B0A",
			"0D01" + "5F2003414243", "0E01" + "9F6C020102" };

	private Context context;
	private String first;

	@Before
	public void setUp() throws Exception {
		context = context();
		first = limitKey(7, USER, KEY);
	}

	private PbocCardInit personalize(int type, String... keys) throws Exception {
		// DGIS is cloned before the encrypted 57 value is appended, so repeated calls never change
		// the shared array.
		String[] dgis = DGIS.clone();
		dgis[0] += encrypt("1122334455800000");
		assertEquals("9000", new DataManager(context).initHCEEnvironment(blob(first, dgis), keys(keys), type));
		// Type 2 uses the one-argument constructor and every other type passes false;
		// storedDataAndStatusFlag exercises both.
		return type == 2 ? new PbocCardInit(context) : new PbocCardInit(context, false);
	}

	@Test
	public void storedDataAndStatusFlag() throws Exception {
		for (int type : new int[] { 2, 4 }) {
			PbocCardInit card = personalize(type, first);
			assertEquals(1, card.getStatusFlag());
			card.setStatusFlag((byte) 0x0A);
			assertEquals(10, card.getStatusFlag());
			assertEquals("1122334455", hex(card.get_trans_data("57")));
			assertArrayEquals(card.get_trans_data("5F34"), card.get_opt_trans_data("5F34"));
			// For a missing tag, get_opt_trans_data returns null, while get_trans_data throws
			// 8002.
			assertNull(card.get_opt_trans_data("9F99"));
			assertEquals("8002", sw(() -> card.get_trans_data("9F99")));
			assertEquals("6a82", sw(() -> card.get_file_record("9999")));
			assertTrue(card.get_file_record("0101").endsWith("57051122334455"));
			byte[] dol = card.get_Dol_Offset();
			assertEquals(0, dol[15]);
			assertEquals(4, dol[16]);
			assertEquals(10, dol[23]);
			assertEquals(-1, dol[0]);
		}
	}

	@Test
	public void limitKeyIsTakenOnceAndCheckedOnTheDevice() throws Exception {
		String badCheck = limitKey(8, USER, KEY).substring(0, 34) + "000000" + USER;
		PbocCardInit card = personalize(2, first, badCheck);
		assertLimitKeysTaken(card, 7);
	}

	@Test
	public void interalDataIsUpdatedAtTheOffset() throws Exception {
		PbocCardInit card = personalize(2, first);
		card.update_interal_by_tag((short) 10, new byte[] { 0, 1, 2 }, (short) 1, (short) 2);
		// Writes two bytes taken from index 1 of the source into internal tag 10.
		assertEquals("FFFF09030000" + "0E0B0A000102", hex(card.get_trans_data("0d01_0e01_inter")).substring(0, 24));
	}

	@Test
	public void transactionLogKeepsTheNewestEntries() throws Exception {
		// On a fresh PbocCardInit the test expects no log record, answered as 6a82.
		assertEquals("6a82", sw(() -> new PbocCardInit(context, false).get_log_record(1)));
		PbocCardInit card = personalize(2, first);
		for (String entry : new String[] { "AA", "BB", "CC" })
			card.update_log_info((byte) 2, entry);
		// After three entries, record 1 is the newest, record 2 the one before it, and a third
		// record is refused with 6983.
		assertEquals("CC", card.get_log_record(1));
		assertEquals("BB", card.get_log_record(2));
		assertEquals("6983", sw(() -> card.get_log_record(3)));
	}
}
