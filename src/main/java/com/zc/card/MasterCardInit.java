/*
 * Reads and rewrites card records kept in a tag-keyed table through DataUtil, and turns their
 * hex-string values into byte arrays or Key3DES keys for the Declaration interface. Each table
 * call sits between dataUtil.open() and dataUtil.close(). A row comes back as an Object array
 * whose element 1 is parsed as a length or count and whose element 2 holds the value as hex text.
 * Update methods decode a stored record, copy caller bytes into it at an offset picked by tag, and
 * write the whole record back. Key getters 3DES-ECB-decrypt stored hex under a fixed key, and
 * get_len_by_tag gives the byte lengths that go with the update offsets.
 */
package com.zc.card;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.zc.crypt.Key3DES;
import com.zc.crypt.Util;
import com.zc.pers.DataUtil;
import com.zc.utils.BasicUtil;
import com.zc.utils.DataException;

public class MasterCardInit implements Declaration {

	/**
	 * One DataUtil is shared by every method, and each method opens and closes it around its own
	 * lookups.
	 */
	private DataUtil dataUtil;
	/**
	 * Used only by get_limit_key, to reach TelephonyManager for the device ID.
	 */
	private Context context;

	public MasterCardInit(Context context)
	{
		this.dataUtil = new DataUtil(context);
		this.context = context;
	}
	
	/**
	 * Generic lookup for any tag: a missing row throws DataException("8002"), otherwise element 2
	 * is decoded from hex to bytes.
	 */
	public byte[] get_trans_data(String key) throws DataException
	{
		Object[] res = null;
		dataUtil.open();
		res = dataUtil.get_value_by_tag(key, 1);
		dataUtil.close();
		if(res == null)
			throw new DataException("8002");
		
		return BasicUtil.hexStringToBytes(String.valueOf(res[2]));
	}
	
	@Override
	public int getStatusFlag() throws DataException
	{
		Object[] res = null;
		dataUtil.open();
		res = dataUtil.get_value_by_tag("m_byAppState", 1);
		dataUtil.close();
		if(res == null)
			throw new DataException("8002");
		
		// The flag is stored as hex text and parsed in base 16, so "0A" returns 10.
		return Integer.parseInt(String.valueOf(res[2]), 16);
	}
	//m_byAppState
	@Override
	public void setStatusFlag(byte flag) throws DataException
	{
		dataUtil.open();
		// The flag is wrapped in a one-byte array so bytesToHexString writes it as two hex digits
		// with a declared length of 1.
		byte res[] = new byte[1];
		res[0] = flag;
		dataUtil.update_table_by_type("m_byAppState", 1, BasicUtil.bytesToHexString(res, 0, res.length), 1);
		dataUtil.close();
	}
	//A002
	@Override
	public void update_A002_by_tag(short tag, byte[] trans_data, short start_offset,
			short len) throws DataException 
	{
		byte[] result;
		Object[] res;
		int offset = 0;
		// Maps the tag to a byte offset inside the A002 record; a tag not listed keeps offset 0,
		// the same offset as 0xd5.
		switch(tag)
		{
		// The casts are needed because 0x9F14 as an int literal lies outside short range; the cast
		// gives the matching negative short.
		case (short) 0x9F14:
			offset = 4;
			break;
		case (short) 0x9F23:
			offset = 5;
			break;
		case 0xc3:
			offset = 18;
			break;
		case 0xc4:
			offset = 24;
			break;
		case 0xc5:
			offset = 21;
			break;
		case 0xc7:
			offset = 56;
			break;
		case 0xc8:
			offset = 54;
			break;
		case 0xc9:
			offset = 27;
			break;
		case 0xca:
			offset = 6;
			break;
		case 0xcb:
			offset = 12;
			break;
		case 0xd1:
			offset = 29;
			break;
		case 0xd3:
			offset = 57;
			break;
		case 0xd5:
			offset = 0;
			break;
		case 0xd6:
			offset = 2;
			break;
		default:
			break;
		}
		
		dataUtil.open();
		res = dataUtil.get_value_by_tag("A002", 1);
		result = BasicUtil.hexStringToBytes(String.valueOf(res[2]));
		// Copies len bytes into the decoded record; if offset plus len passes the record's end,
		// arraycopy throws IndexOutOfBoundsException.
		System.arraycopy(trans_data, start_offset, result, offset, len);
		// The record is written back at its full decoded length, so its size never changes here.
		dataUtil.update_table_by_type("A002", result.length, Util.byte2hex(result), 1);
		dataUtil.close();
	}
	//A005
	@Override
	public void update_A005_by_tag(short tag, byte[] trans_data, short start_offset,
			short len) throws DataException 
	{
		byte[] result;
		Object[] res;
		int result_len;
		dataUtil.open();
		res = dataUtil.get_value_by_tag("A005", 1);
		result = BasicUtil.hexStringToBytes(String.valueOf(res[2]));
		// The stored length is kept for every tag except 0x94.
		result_len = Integer.parseInt(String.valueOf(res[1]));
		switch(tag)
		{
		case 0x82:
			System.arraycopy(trans_data, start_offset, result, 3, len);
			break;
		case 0x94:
			// For 0x94 byte 6 holds the data length and the data starts at byte 7, so the declared
			// length becomes len + 7 (len 8 gives 15); get_len_by_tag undoes this by subtracting
			// 7.
			result[6] = (byte)len;
			System.arraycopy(trans_data, start_offset, result, 7, len);
			result_len = len + 1 + 2 +4 ;
			break;
		}
		// The hex written is still the whole decoded array; only the declared length follows the
		// new data, and a tag other than 0x82 or 0x94 writes the record back unchanged.
		dataUtil.update_table_by_type("A005", result_len, Util.byte2hex(result), 1);
		dataUtil.close();
	}
	//B002
	public void update_B002_by_tag(short tag, byte[] trans_data, short start_offset,
			short len) throws DataException 
	{
		byte[] result;
		Object[] res;
		int offset = 0;
		// Same splice as update_A002_by_tag on the B002 record; a tag not listed also falls to
		// offset 0.
		switch(tag)
		{
		case 0xcd:
			offset = 6;
			break;
		case 0xce:
			offset = 3;
			break;
		case 0xcf:
			offset = 9;
			break;
		case 0xd7:
			offset = 0;
			break;
		default:
			break;
		}
		
		dataUtil.open();
		res = dataUtil.get_value_by_tag("B002", 1);
		result = BasicUtil.hexStringToBytes(String.valueOf(res[2]));
		System.arraycopy(trans_data, start_offset, result, offset, len);
		dataUtil.update_table_by_type("B002", result.length, Util.byte2hex(result), 1);
		dataUtil.close();
	}
	//B005
	public void update_B005_by_tag(short tag, byte[] trans_data, short start_offset,
			short len) throws DataException 
	{
		byte[] result;
		Object[] res;
		int result_len;
		dataUtil.open();
		res = dataUtil.get_value_by_tag("B005", 1);
		result = BasicUtil.hexStringToBytes(String.valueOf(res[2]));
		result_len = Integer.parseInt(String.valueOf(res[1]));
		// Same layout as A005: 0xd8 writes at byte 3, and 0xd9 writes its length at byte 6 and its
		// data from byte 7.
		switch(tag)
		{
		case 0xd8:
			System.arraycopy(trans_data, start_offset, result, 3, len);
			break;
		case 0xd9:
			result[6] = (byte)len;
			System.arraycopy(trans_data, start_offset, result, 7, len);
			result_len = len + 1 + 2 +4 ;
			break;
		}
		dataUtil.update_table_by_type("B005", result_len, Util.byte2hex(result), 1);
		dataUtil.close();
	}
	//A00A: the tag is used as the target offset
	public void update_A00A_by_tag(short tag, byte[] trans_data, short start_offset,
			short len) throws DataException 
	{
		byte[] result;
		Object[] res;
		int result_len;
		
		dataUtil.open();
		res = dataUtil.get_value_by_tag("A00A", 1);
		result = BasicUtil.hexStringToBytes(String.valueOf(res[2]));
		result_len = Integer.parseInt(String.valueOf(res[1]));
		// The tag value itself is the destination index, so tag 4 overwrites from byte 4 onward.
		System.arraycopy(trans_data, start_offset, result, tag, len);
		dataUtil.update_table_by_type("A00A", result_len, Util.byte2hex(result), 1);
		dataUtil.close();
	}
	@Override
	public short get_public_key_length() throws DataException
	{
		Object[] res = null;
		short length = 0;
		dataUtil.open();
		res = dataUtil.get_value_by_tag("A004", 1);
		dataUtil.close();
		if(res == null)
			throw new DataException("8002");
		
		// Only the first two hex digits, the first byte, are decoded and widened to a short by
		// JUtils.makeUnsignedShortByte.
		byte[] res_byte = BasicUtil.hexStringToBytes(String.valueOf(res[2]).substring(0,2));
		length = JUtils.makeUnsignedShortByte(res_byte[0]);
		return length;
	}
	@Override
	public byte[] get_fci()
	{
		String fci = "";
		dataUtil.open();
		Object[] res = dataUtil.get_value_by_tag("A001", 1);
		dataUtil.close();
		// Unlike the other getters, a missing A001 row throws nothing.
		if(res != null)
			fci = String.valueOf(res[2]);

		return BasicUtil.hexStringToBytes(fci); 
	}
	@Override
	public String get_file_record(String tag) throws DataException 
	{
		Object[] res;
		dataUtil.open();
		res = dataUtil.get_value_by_tag(tag,1);
		dataUtil.close();
		if(res == null)
		{
			// A missing record gives code "6a82" here, not the "8002" used by the other getters.
			throw new DataException("6a82");
		}
		return String.valueOf(res[2]);
	}
	//B005
	@Override
	public byte[] get_gpo_response() throws DataException
	{
		Object[] res = null;
		dataUtil.open();
		res = dataUtil.get_value_by_tag("B005", 1);
		dataUtil.close();
		if(res == null)
			throw new DataException("8002");
		
		return BasicUtil.hexStringToBytes(String.valueOf(res[2]));
	}
	@Override
	public byte[] get_CDOL1() throws DataException
	{
		Object[] res = null;
		dataUtil.open();
		res = dataUtil.get_value_by_tag("CDOL1", 1);
		dataUtil.close();
		if(res == null)
			throw new DataException("8002");
		
		return BasicUtil.hexStringToBytes(String.valueOf(res[2]));
	}
	@Override
	public byte[] get_CDOL2() throws DataException
	{
		Object[] res = null;
		dataUtil.open();
		res = dataUtil.get_value_by_tag("CDOL2", 1);
		dataUtil.close();
		if(res == null)
			throw new DataException("8002");
		
		return BasicUtil.hexStringToBytes(String.valueOf(res[2]));
	}
	@Override
	public byte[] get_Dol_Offset() throws DataException
	{
		Object[] res = null;
		dataUtil.open();
		res = dataUtil.get_value_by_tag("DOLOffSet", 1);
		dataUtil.close();
		if(res == null)
			throw new DataException("8002");
		
		return BasicUtil.hexStringToBytes(String.valueOf(res[2]));
	}
	//C001
	public byte[] get_C001() throws DataException
	{
		Object[] res = null;
		dataUtil.open();
		res = dataUtil.get_value_by_tag("C001", 1);
		dataUtil.close();
		if(res == null)
			throw new DataException("8002");
		
		return BasicUtil.hexStringToBytes(String.valueOf(res[2]));
	}
	//C001: the tag is used as the target offset
	@Override
	public void update_C001_by_tag(short tag, byte[] trans_data, short start_offset,
			short len) throws DataException 
	{
		byte[] result;
		Object[] res;
		int result_len;
		
		dataUtil.open();
		res = dataUtil.get_value_by_tag("C001", 1);
		result = BasicUtil.hexStringToBytes(String.valueOf(res[2]));
		result_len = Integer.parseInt(String.valueOf(res[1]));
		System.arraycopy(trans_data, start_offset, result, tag, len);
		dataUtil.update_table_by_type("C001", result_len, Util.byte2hex(result), 1);
		dataUtil.close();
	}
	//K001
	@Override
	public Object[] get_limit_key() throws DataException 
	{
		// Runs BasicUtil.removeWrongFormateLimitKey on the table before K001 is read.
		BasicUtil.removeWrongFormateLimitKey(dataUtil, 1);
		
		Object[] res = null;
		Object[] return_res = null;
		String temp_str = "";
		String encrypted_key = "";
		int index = 0;
		String key_type = "";
		
		dataUtil.open();
		res = dataUtil.get_value_by_tag("K001",1);
		dataUtil.close();
		if(res == null)
			throw new DataException("8002");
		// Element 1 holds the number of stored key entries; zero entries, or an empty value
		// string, throws "6982".
		int key_count = Integer.parseInt(String.valueOf(res[1]));
		if(key_count == 0)
			throw new DataException("6982");
		temp_str = String.valueOf(res[2]);
		if(temp_str.compareToIgnoreCase("") == 0)
			throw new DataException("6982");
		
		// The first entry is 72 hex characters: 2 for the index, 32 for the encrypted key, 6 for
		// the check value and 32 for the key type.
		index = Integer.parseInt(temp_str.substring(0, 2), 16);
		encrypted_key = temp_str.substring(2, 34);
		String check_sum = temp_str.substring(34, 40);
		key_type = temp_str.substring(40, 72);
		Key3DES tdes_key = new Key3DES();
		tdes_key.SetKeyValue("38383838383838383838383838383838");
		String reg_id = "";
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	    
	    String deviceid = tm.getDeviceId();
		// Builds a registration ID from the device ID and characters 2 to 5 of the key type,
		// left-padded to 32 hex digits (16 bytes).
		reg_id = deviceid + key_type.substring(2, 6);
		// left-pad with zeros to 32 hex digits
		while(reg_id.length() < 32)
		{
			reg_id = "0" + reg_id;
		}
		byte[] crypt;
		try {
			// Encrypting the registration ID under the fixed key yields a device-specific key,
			// which then decrypts the stored entry key.
			crypt = tdes_key.ECBEncrypt(BasicUtil.hexStringToBytes(reg_id));
		} catch (Exception e) {
			throw new DataException("6f00");
		}
		tdes_key.SetKeyValue(crypt);
		byte[] decrypt;
		try {
			decrypt = tdes_key.ECBDecrypt(Util.hex2byte(encrypted_key));
		} catch (Exception e) {
			throw new DataException("6f00");
		}
		tdes_key.SetKeyValue(decrypt);
		// key check value: first 3 bytes of an encrypted zero block
		try {
			crypt = tdes_key.ECBEncrypt(Util.hex2byte("00000000000000000000000000000000"));
		} catch (Exception e) {
			throw new DataException("6f00");
		}
		// A mismatch between the stored check value and the computed one means the entry key did
		// not decrypt to the expected key.
		if(check_sum.compareToIgnoreCase(BasicUtil.bytesToHexString(crypt, 0, 3)) != 0)
		{
			
			// The first entry is removed even when its check fails, and the count written back is
			// the remaining hex length over 72 (216 characters gives 3).
			String new_key = temp_str.substring(72, temp_str.length());
			dataUtil.open();
			dataUtil.update_limitKey_by_type("K001",new_key.length()/72,new_key,false,1);
			dataUtil.close();
			throw new DataException("6982");
		}
		
		// On success the first entry is removed the same way, so each call uses up one stored key.
		String new_key = temp_str.substring(72, temp_str.length());
		dataUtil.open();
		dataUtil.update_limitKey_by_type("K001",new_key.length()/72,new_key,false,1);
		dataUtil.close();
		
		// Sets the decrypted key again, since the check-value step only produced crypt and
		// tdes_key must hold the decrypted key when returned.
		tdes_key.SetKeyValue(decrypt);
		
		// The array holds the entry index as an Integer, the 32-character key type string and the
		// decrypted key.
		return_res = new Object[]{index, key_type, tdes_key};
		return return_res;
	}
	
	//A006
	@Override
	public Key3DES get_IDN_key() throws DataException
	{
		Object[] res = null;
		dataUtil.open();
		res = dataUtil.get_value_by_tag("A006", 1);
		dataUtil.close();
		
		if(res == null)
			throw new DataException("8002");
		
		Key3DES tdes_key = new Key3DES();
		tdes_key.SetKeyValue("38383838383838383838383838383838");
		byte[] crypt;
		try {
			// The whole A006 value is decrypted under the fixed key, and the plaintext becomes the
			// returned key.
			crypt = tdes_key.ECBDecrypt(Util.hex2byte(String.valueOf(res[2])));
		} catch (Exception e) {
			throw new DataException("6f00");
		}	
		
		tdes_key.SetKeyValue(crypt);
		return tdes_key;
	}
	//8000
	@Override
	public Key3DES get_MAC_key() throws DataException
	{
		Object[] res = null;
		dataUtil.open();
		res = dataUtil.get_value_by_tag("8000",1);
		dataUtil.close();
		
		if(res == null)
			throw new DataException("8002");
		
		String temp_str = "";
		
		temp_str = String.valueOf(res[2]);
		// Only hex characters 32 to 63, the record's second 16 bytes, are decrypted to form the
		// MAC key.
		temp_str = temp_str.substring(32, 32+32);
		Key3DES tdes_key = new Key3DES();
		tdes_key.SetKeyValue("38383838383838383838383838383838");
		byte[] crypt;
		try {
			crypt = tdes_key.ECBDecrypt(Util.hex2byte(temp_str));
		} catch (Exception e) {
			throw new DataException("6f00");
		}		
		tdes_key.SetKeyValue(crypt);
		
		return tdes_key;
	}
	
	//8201 - 8205
	@Override
	public String[] get_private_key_value() throws DataException
	{
		String[] KEY_TYPES = new String[]{"8201", "8202", "8203", "8204", "8205"};
		Object[] res = null;
		String[] results = new String[5];
		
		// One open covers all five lookups, and dataUtil is closed before each throw, so no path
		// returns with it open.
		dataUtil.open();
		Key3DES tdes_key = new Key3DES();
		tdes_key.SetKeyValue("38383838383838383838383838383838");
		for(int index = 0; index< KEY_TYPES.length;index++)
		{
			res = dataUtil.get_value_by_tag(KEY_TYPES[index], 1);
			if(res == null)
			{
				dataUtil.close();
				throw new DataException("8002");
			}
			byte[] crypt;
			try {
				crypt = tdes_key.ECBDecrypt(Util.hex2byte(String.valueOf(res[2])));
			} catch (Exception e) {
				dataUtil.close();
				throw new DataException("6f00");
			}		
			// Results keep the order of KEY_TYPES, so results[0] belongs to 8201 and results[4] to
			// 8205.
			results[index] = BasicUtil.bytesToHexString(crypt, 0, crypt.length);
		}
		
		dataUtil.close();
		return results;
	}
	@Override
	public short get_len_by_tag(short tag) throws DataException
	{
		short length = 0;
		switch(tag)
		{
		case (short) 0x9F14:
			length = 1;
			break;
		case (short) 0x9F23:
			length = 1;
			break;
		case 0x82:
			length = 2;
			break;
		case 0x94:
		{
			dataUtil.open();
			Object[] res = null;
			res = dataUtil.get_value_by_tag("A005", 1);
			dataUtil.close();
			// The length of 0x94 data is the stored A005 length minus the 7 bytes in front of it,
			// so a stored 15 gives 8.
			length = (short) (Integer.parseInt(String.valueOf(res[1])) - 7);
			break;
		}
		case 0xc3:
			length = 3;
			break;
		case 0xc4:
			length = 3;
			break;
		case 0xc5:
			length = 3;
			break;
		case 0xc7:
			length = 1;
			break;
		case 0xc8:
			length = 2;
			break;
		case 0xc9:
			length = 2;
			break;
		case 0xca:
			length = 6;
			break;
		case 0xcb:
			length = 6;
			break;
		case 0xcd:
			length = 3;
			break;
		case 0xce:
			length = 3;
			break;
		case 0xcf:
			length = 3;
			break;
		case 0xd1:
			length = 25;
			break;
		case 0xd3:
			length = 18;
			break;
		case 0xd5:
			length = 2;
			break;
		case 0xd6:
			length = 2;
			break;
		case 0xd7:
			length = 3;
			break;
		case 0xd8:
			length = 2;
			break;
		case 0xd9:
		{
			dataUtil.open();
			Object[] res = null;
			res = dataUtil.get_value_by_tag("B005", 1);
			dataUtil.close();
			length = (short) (Integer.parseInt(String.valueOf(res[1])) - 7);
			break;
		}
		default:
			// An unknown tag throws "6a86" here, whereas the update methods fall back to offset 0
			// for unknown tags.
			throw new DataException("6a86");
		}
		return length;
	}
}
