/*
 * Drives DataManager's entry points end to end on Robolectric: personalization from an encrypted
 * blob, the default-app answer, application info, limit key counts and clearing. Every answer is
 * compared as a status word string, often with data appended after 9000. row reads the table
 * directly to check what was stored or left out.
 */
package com.zc.pers;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import static com.zc.TestBlobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {

	static final String PAN = "6212345678901234";
	/**
	 * A minimal record: one template holding PAN under 5A and the one-byte 5F34 value 01, which
	 * getApplicationInfo answers as 900001.
	 */
	static final String RECORD = "0101" + "700E5A08" + PAN + "5F340101";

	private Context context;
	private DataManager manager;
	private String first;

	@Before
	public void setUp() throws Exception {
		context = context();
		manager = new DataManager(context);
		first = limitKey(1, USER, KEY);
	}

	private String personalize(int type, String... dgis) throws Exception {
		return manager.initHCEEnvironment(blob(first, dgis), keys(first), type);
	}

	/** hands the blob on in pieces of 8 bytes, as a network stream may */
	private static InputStream chunked(InputStream in) {
		return new FilterInputStream(in) {
			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				// Capping every read at 8 bytes checks that personalization keeps reading until it
				// has the whole blob.
				return super.read(b, off, Math.min(len, 8));
			}
		};
	}

	private Object[] row(String tag, int type) {
		DataUtil dataUtil = new DataUtil(context);
		// Opens and closes its own DataUtil, since DataUtil has a database only between those two
		// calls.
		dataUtil.open();
		Object[] res = dataUtil.get_value_by_tag(tag, type);
		dataUtil.close();
		return res;
	}

	@Test
	public void personalizesEveryTypeAndMarksItDefault() throws Exception {
		assertEquals("9000", manager.checkHCEEnvironment());
		assertEquals("900000", manager.getDefaultApp());
		String[] flags = { "11", "23", "47", "8F" };
		for (int type = 1; type <= 4; type++) {
			assertEquals("9000", manager.initHCEEnvironment(chunked(blob(first, RECORD)), keys(first), type));
			assertEquals("9000" + flags[type - 1], manager.getDefaultApp());
			assertEquals("9000" + PAN, manager.getApplicationInfo(type, "5A"));
			assertEquals("900001", manager.getApplicationInfo(type, "5F34"));
		}
		// Personalizing type 1 again while it still holds data is refused with 6985.
		assertEquals("6985", personalize(1, RECORD));
	}

	@Test
	public void failedPersonalizationAnswersAndLeavesNoRows() throws Exception {
		String keyA002 = "A002" + "DF010100";
		// A blob whose MAC was made under KEY instead of the root key is refused with 6988.
		assertEquals("6988", manager.initHCEEnvironment(blobWithMac(first, KEY, RECORD), keys(first), 1));
		// Each bad input gets its own status word, and the strings are compared exactly, so the
		// case matters: type 5 gives 6A81, while a bad DGI gives 6a80.
		assertEquals("6700", personalize(1, RECORD, "A00A" + "0102"));
		assertEquals("8003", personalize(1, RECORD, "7777" + "00"));
		assertEquals("6a80", personalize(1, RECORD, keyA002));
		assertEquals("6A81", personalize(5, RECORD));
		assertEquals("6f00", personalize(1, RECORD, "0102" + "7007" + "5705" + "0102030405"));
		// No limit keys gives 8005; a malformed key record or a null stream gives 6985.
		assertEquals("8005", manager.initHCEEnvironment(blob(first, RECORD), new ArrayList<String>(), 1));
		assertEquals("6985", manager.initHCEEnvironment(blob(first, RECORD), keys(first, "0102"), 2));
		assertEquals("6985", manager.initHCEEnvironment(null, keys(first), 2));
		// None of these failures leaves a row or changes the default app, and a correct blob is
		// still accepted afterwards.
		for (int type = 1; type <= 2; type++)
			assertNull(row("5A", type));
		assertEquals("900000", manager.getDefaultApp());
		assertEquals("9000", personalize(2, RECORD));
	}

	@Test
	public void encryptedSegmentsAreStoredDecryptedWhateverTheirOrder() throws Exception {
		String dgi = "0102" + "7028" + "5710" + encrypt("1122334455667788" + "8000000000000000") + "9F1F08"
				+ encrypt("AABBCC8000000000") + "9F6108" + encrypt("DDEE800000000000");
		for (int type = 1; type <= 4; type++) {
			assertEquals("9000", personalize(type, RECORD, dgi));
			// Each segment is stored decrypted with its padding cut off, and the lengths are
			// rewritten: 57 goes from 16 to 8, 9F1F from 8 to 3, 9F61 from 8 to 2, so the template
			// goes from 0x28 = 40 to 0x15 = 21.
			assertEquals("7015" + "57081122334455667788" + "9F1F03AABBCC" + "9F6102DDEE", row("0102", type)[2]);
		}
	}

	@Test
	public void getApplicationInfoChecksItsArguments() throws Exception {
		assertEquals("6985", manager.getApplicationInfo(1, "5A"));
		personalize(1, RECORD);
		assertEquals("6a80", manager.getApplicationInfo(0, "5A"));
		assertEquals("6a80", manager.getApplicationInfo(1, null));
		assertEquals("6984", manager.getApplicationInfo(1, "57"));
	}

	@Test
	public void limitKeysAreCountedAddedAndCleared() throws Exception {
		assertEquals("900014", manager.getLimitKeyMaxSaveNumber(1));
		assertEquals("6985", manager.getLimitKeyLeftTimes(1));
		personalize(1, RECORD);
		// The left count falls by one per stored record: 13 after the single key from
		// personalization, 11 after two more, and back to 14 after clearing. Eighteen more records
		// are refused with 6985.
		assertEquals("900013", manager.getLimitKeyLeftTimes(1));
		assertEquals("9000", manager.updateLimitKey(keys(limitKey(2, USER, KEY), limitKey(3, USER, KEY)), 1));
		assertEquals("900011", manager.getLimitKeyLeftTimes(1));
		assertEquals(3, row("K001", 1)[1]);
		assertEquals("6985", manager.updateLimitKey(keys("0102"), 1));
		ArrayList<String> many = new ArrayList<>();
		for (int i = 0; i < 18; i++)
			many.add(first);
		assertEquals("6985", manager.updateLimitKey(many, 1));
		assertEquals("6a80", manager.updateLimitKey(keys(first), 5));
		assertEquals("9000", manager.clearLimitKey(1));
		assertEquals("900014", manager.getLimitKeyLeftTimes(1));
		assertEquals("6985", manager.clearLimitKey(2));
		assertEquals("6a80", manager.getLimitKeyLeftTimes(0));
	}

	@Test
	public void defaultAppMovesBetweenPersonalizedApplications() throws Exception {
		personalize(1, RECORD);
		personalize(2, RECORD);
		assertEquals("900023", manager.getDefaultApp());
		assertEquals("9000", manager.setDefaultApp(1));
		assertEquals("900013", manager.getDefaultApp());
		// A type that was never personalized gives 6985; type 0 gives 6a80.
		assertEquals("6985", manager.setDefaultApp(3));
		assertEquals("6a80", manager.setDefaultApp(0));
	}

	@Test
	public void clearHCEEnvironmentRemovesTheApplication() throws Exception {
		personalize(1, RECORD);
		personalize(4, RECORD);
		assertEquals("9000", manager.clearHCEEnvironment(4));
		assertEquals("900001", manager.getDefaultApp());
		assertNull(row("5A", 4));
		// Clearing an already cleared type gives 6985, yet the type can then be personalized
		// again.
		assertEquals("6985", manager.clearHCEEnvironment(4));
		assertEquals("9000", personalize(4, RECORD));
		assertEquals("9000", manager.clearHCEEnvironment(1));
		assertEquals("900088", manager.getDefaultApp());
	}
}
