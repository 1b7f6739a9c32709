/*
 * Reads and writes card-application values kept in a tag-keyed table through DataUtil, choosing
 * the table variant by pbocType. Each method opens the store, looks up or rewrites one tag, then
 * closes it. A lookup returns a row whose element 1 holds a record count and element 2 a value
 * string, which is hex for most tags. A missing required tag becomes a DataException with a code
 * such as 8002 or 6a82. get_limit_key also consumes the first stored limit-key record: it unwraps
 * the key with a key derived from the device ID and checks a check value before returning a keyed
 * 3DES object.
 */
package com.zc.card;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.zc.crypt.Key3DES;
import com.zc.crypt.Util;
import com.zc.pers.DataUtil;
import com.zc.utils.BasicUtil;
import com.zc.utils.DataException;

/**
 * 数据库操作类
 *
 */
public class PbocCardInit implements Declaration {

	private DataUtil dataUtil = null;
	private Context context;
	/**
	 * Table selector passed to every DataUtil call; it is 2 unless the two-argument constructor
	 * gets standard=false, which makes it 4.
	 */
	private int pbocType = 2;
		
	public int getPBOCType(){
		return pbocType;
	}
			
	public PbocCardInit (Context context){
		dataUtil =  new DataUtil(context);
		this.context = context;
	}

	public PbocCardInit (Context context,boolean standard){
		dataUtil =  new DataUtil(context);
		this.context = context;
		if (!standard) pbocType = 4;
	}
	
	public byte[] get_Dol_Offset() throws DataException {
		dataUtil.open();
		Object[] obj = dataUtil.get_value_by_tag("DOLOffSet",pbocType);
		dataUtil.close();
		if (obj == null) {
			throw new DataException("8002");
		}else {
			return BasicUtil.hexStringToBytes(String.valueOf(obj[2]));
		}
	}

	public int getStatusFlag() throws DataException {
		dataUtil.open();
		Object[] obj = dataUtil.get_value_by_tag("m_byAppState",pbocType);
		dataUtil.close();
		if (obj == null) {
			throw new DataException("8002");
		}else {
			// The stored hex string is parsed in base 16, so "1F" yields 31.
			return Integer.parseInt(String.valueOf(obj[2]), 16);
		}
	}

	public void setStatusFlag(byte status) throws DataException{
		dataUtil.open();
		byte[] bFlag = new byte[1];
		bFlag[0] = status;
		// Stores the single status byte as a one-byte hex string with a record count of 1.
		dataUtil.update_table_by_type("m_byAppState",1, BasicUtil.bytesToHexString(bFlag, 0, 1),pbocType);
		dataUtil.close();
	}
	
	public byte[] get_trans_data(String tag) throws DataException {
		dataUtil.open();
		Object[] obj = dataUtil.get_value_by_tag(tag,pbocType);
		dataUtil.close();
		if (obj == null) {
			throw new DataException("8002");
		}else {
			return BasicUtil.hexStringToBytes(String.valueOf(obj[2]));
		}
	}
	/*
	 * 函数:		get_opt_trans_data
	 * 功能：		获取可选数据
	 * 参数:		tag	//在数据表中的tag 
	 * 返回值：	 byte[] 该tag对应的数据值；
	 * 				若该data object不存在，则返回NULL
	 */
	public byte[] get_opt_trans_data(String tag) throws DataException {
		String sCheckDolData = "";
		byte[] cCheckDolValue = null;
		
		dataUtil.open();
		Object[] obj = dataUtil.get_value_by_tag(tag,pbocType);
		dataUtil.close();
		
		if(obj == null) {
			return null;
		}else {
			sCheckDolData  = String.valueOf(obj[2]);
			
			cCheckDolValue = BasicUtil.hexStringToBytes(sCheckDolData);
			return cCheckDolValue;
		}
	}
	/**
	 * 返回文件记录号中的
	 * 数据
	 * @throws DataException 
	 */
	public String get_file_record(String tag) throws DataException {
		dataUtil.open();
		Object[] obj = dataUtil.get_value_by_tag(tag,pbocType);
		dataUtil.close();
		if(obj==null){
			throw new DataException("6a82");
		}else{
			return String.valueOf(obj[2]);
		}
	}
	/**
	 * Each 72-hex-char record in K001's value holds, in order, 2 chars of cipher mode, 32 chars of
	 * wrapped key, 6 chars of check value and 32 chars of user name; only the first record is
	 * read.
	 */
	public Object[] get_limit_key() throws DataException {
		//先删除错误格式的限制密钥。每次获取的时候删除，可以起到监控作用
		BasicUtil.removeWrongFormateLimitKey(dataUtil,pbocType);
		
		dataUtil.open();	
		Object[] k001Arr = dataUtil.get_value_by_tag("K001",pbocType);	
		dataUtil.close();
		if(k001Arr ==null){
			throw new DataException("8002");
		}else{
			// Element 1 is the record count; zero means no key is stored.
			int keyRecords = Integer.parseInt(String.valueOf(k001Arr[1]));	
			if(keyRecords == 0){
				throw new DataException("6982");
			}
			
			String sLimitKey = String.valueOf(k001Arr[2]);
			if(sLimitKey.compareToIgnoreCase("")==0){
				throw new DataException("6982");
			}
			
			int bCipherMode  = Integer.parseInt(sLimitKey.substring(0, 2),16);
			String sCiphedKey = sLimitKey.substring(2, 34);
			String sCheckValue = sLimitKey.substring(34, 40);
			String sUserName = sLimitKey.substring(40, 72);
		
			Key3DES m_3des=new Key3DES(); 
			
			// 根密钥
			String roothexkeystr = "38383838383838383838383838383838";
	        m_3des.SetKeyValue(roothexkeystr);

			String sInputDataHex = "00000000000000000000000000000000";
			String sOutputDataHex;
			
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String imei =  tm.getDeviceId();
			// The wrapping-key input is the device ID followed by chars 2 to 5 of the user name.
			// It is left-padded with '0' to 32 hex chars (16 bytes) and then encrypted under the
			// root key.
			String regId = imei + sUserName.substring(2, 6);
			while(regId.length()<32)
				regId = "0" + regId;
			byte[] regIdbytes = BasicUtil.hexStringToBytes(regId);
			byte[] ki_1;
			try {
				ki_1 = m_3des.ECBEncrypt(regIdbytes);
			} catch (Exception e1) {
        		throw new DataException("6f00");
			}
			// The encrypted registration ID becomes the key that decrypts the 32-char wrapped key
			// into the limit key.
			m_3des.SetKeyValue(ki_1);
			byte[] inkey = Util.hex2byte(sCiphedKey);
			byte[] limitKey;
			try {
				limitKey = m_3des.ECBDecrypt(inkey);
			} catch (Exception e1) {
        		throw new DataException("6f00");
			}			
			
			m_3des.SetKeyValue(limitKey);
			byte[] daiupdata = Util.hex2byte(sInputDataHex);
			byte[] checkBlock;
			try {
				checkBlock = m_3des.ECBEncrypt(daiupdata);
			} catch (Exception e) {
	    		throw new DataException("6f00");
			}
			// The check value is the first 3 bytes of 16 zero bytes encrypted under the limit key,
			// compared case-insensitively with the 6 stored hex chars.
			sOutputDataHex = BasicUtil.bytesToHexString(checkBlock, 0, 3);
	
			if(sCheckValue.compareToIgnoreCase(sOutputDataHex) != 0){
				// Drops the first 72-char record; the new count is the remaining length divided by
				// 72, so 144 chars left gives 2.
				String data = sLimitKey.substring(72, sLimitKey.length());
				//密钥效验不合格后，删除这密钥
				dataUtil.open();
				dataUtil.update_limitKey_by_type("K001", data.length()/72, data, false,pbocType);
				dataUtil.close();
				throw new DataException("6982");
			}else{
				// The same removal runs on a match, so every call consumes one record whatever the
				// outcome.
				String data = sLimitKey.substring(72, sLimitKey.length());
				dataUtil.open();
				dataUtil.update_limitKey_by_type("K001", data.length()/72, data, false,pbocType);
				dataUtil.close();
			}
			m_3des.SetKeyValue(limitKey);

			// The result holds the cipher mode as an int at [0], the 32-char user name field at
			// [1], and the 3DES object keyed with the limit key at [2].
			Object[] rtn = new Object[3];
			rtn[0] = bCipherMode;
			rtn[1] = sUserName;
			rtn[2] = m_3des;
			return rtn;
			
		}
	}
	/**
	 * offset 为数据开始位置
	 * byte[] 为输入数据
	 * @throws DataException 
	 */
	public void update_interal_by_tag(short offset,byte[] input,short offset1,short len) throws DataException {
		byte[] tobeUpdate;
		dataUtil.open();
		Object[] obj = dataUtil.get_value_by_tag("0d01_0e01_inter",this.pbocType);		
		tobeUpdate = BasicUtil.hexStringToBytes(String.valueOf(obj[2]));
		int length = Integer.parseInt(String.valueOf(obj[1]));
			
		// Copies len bytes from input at offset1 into the stored buffer at offset. The buffer
		// never grows, so offset+len must fit within it. The buffer is then written back with the
		// original record count.
		System.arraycopy( input,offset1, tobeUpdate, offset, len);
		dataUtil.update_table_by_type("0d01_0e01_inter", length, Util.byte2hex(tobeUpdate),this.pbocType);
		dataUtil.close();		
	}
	/**
	 * 将应用功能服务中的日志信息填入信息表
	 */
	public void update_log_info(byte num,String input){
		dataUtil.open();
		Object[] obj = dataUtil.get_value_by_tag("9F4D",this.pbocType);
		String tobeUpdate = String.valueOf(obj[2]);
		int records = Integer.parseInt(String.valueOf(obj[1]));
		// If num exceeds the stored count, the new entry is prepended and the count grows by one.
		// Otherwise only the newest num entries are kept, on the basis that every entry is as long
		// as input. For example, num 10 with 20-char entries keeps 200 chars and leaves the count
		// unchanged.
		if(num>records){
			tobeUpdate = input + tobeUpdate;
			records++;
		}else{
			tobeUpdate = input + tobeUpdate;
			tobeUpdate = tobeUpdate.substring(0, input.length()*num);
		}
		dataUtil.update_table_by_type("9F4D", records, tobeUpdate,this.pbocType);
		dataUtil.close();
	}
	/**
	 * 从信息表中读取日志信息
	 * @throws DataException 
	 */
	public String get_log_record(int index) throws DataException{
		dataUtil.open();
		Object[] obj = dataUtil.get_value_by_tag("9F4D",this.pbocType);
		dataUtil.close();
		if(obj == null){
			throw new DataException("6a82");
		}else{
		String tobesend =  String.valueOf(obj[2]);
		int records = Integer.parseInt(String.valueOf(obj[1]));
		if(records<index){
			throw new DataException("6983");
		}else{
			// Entries are equal-width slices with the newest first, and index is 1-based; with 3
			// records in 60 chars, index 2 returns chars 20 to 39.
			tobesend = tobesend.substring((tobesend.length()/records)*(index-1),(tobesend.length()/records)*index);
			return tobesend;
		}
		}
	}
}
