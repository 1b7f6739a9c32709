/*
 * Decrypts an encrypted personalization blob for a card application of type 1 to 4, checks its
 * MAC, splits it into EMV-style DGI records and writes them, with derived offset tables, into
 * per-type database rows through DataUtil. It also keeps each type's limit-key list and a one-byte
 * application state that flags which types are personalized and which one is the default.
 * initHCEEnvironment is the entry point: it resets the shared scratch buffers, calls storeData,
 * and deletes the type's rows when storeData throws. storeData derives a transport key with
 * buildKey, decrypts the blob with it, then reloads the fixed KEK into the shared cipher, which
 * verifyMac and decryptSegment then use. Most public methods report hex status strings, 9000 on
 * success.
 */
package com.zc.pers;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zc.card.Declaration;
import com.zc.card.JUtils;
import com.zc.crypt.Key3DES;
import com.zc.crypt.Util;
import com.zc.utils.BasicUtil;
import com.zc.utils.DataException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Parsing scratch state lives in instance fields that each load overwrites, so one instance
 * handles one load at a time.
 */
public class DataManager implements Declaration {

	/**
	 * Static, so all instances share the helper created by the most recent constructor call; the
	 * methods below bracket their database calls with open() and close().
	 */
	private static DataUtil dataUtil; // 创建对应的Helper对象
	/**
	 * Scratch TLV buffer: for type 1, byte 0 is a running length and A007/A008/A009 values are
	 * appended from index 1; for types 2 to 4 it holds the 0D01 value followed by the 0E01 (or
	 * 3001) value. Its 256-byte size bounds those combined lengths.
	 */
	private byte[] tlvBuffer = null;

	private Context context;

	/**
	 * Persisted as DOLOffSet: slots 0-11 hold CDOL1 tags and 12-25 CDOL2 tags for type 1, slots
	 * 15-23 hold PDOL tags for types 2 to 4. storeData fills it with -1 before parsing, so an
	 * absent tag reads as 0xFF.
	 */
	private byte[] dolOffset; // DOL中的tag在DOL数据中偏移
	/**
	 * Only slots 0-2 are written: the storeDolTags results for CDOL1 and CDOL2 and the 9F49 scan
	 * result; persisted as C001 for type 1.
	 */
	private byte[] cdolData;

	/**
	 * Bytes 0-1 come from DGI 9010 (value bytes 3 and 4) and bytes 2-9 from the first eight value
	 * bytes of DGI 8010; persisted as PIN for type 1.
	 */
	private byte[] pin;
	/**
	 * Length of the last 0D01 value, kept so the following 0E01 or 3001 value is appended right
	 * after it in tlvBuffer; initHCEEnvironment resets it to 0.
	 */
	private int storedLength = 0;
	/**
	 * Persisted as 0d01_0e01_inter: slots 0-3 hold tlvBuffer positions of the 57, 5F34, 9F6C and
	 * 5F20 values, slot 6 the total PDOL data length, slots 7-8 the first two 9F4D value bytes.
	 * Slots 0-2 start at 0xFF so a missing tag differs from position 0.
	 */
	private byte[] interData;

	/**
	 * One 3DES engine whose key changes during a load: buildKey loads the KEK, storeData loads the
	 * derived key to decrypt the blob and then reloads the KEK for MAC checking and segment
	 * decryption.
	 */
	private Key3DES cipher;

	public DataManager(Context context) {
		this.context = context;
		dataUtil = new DataUtil(context);
		tlvBuffer = new byte[256];
		dolOffset = new byte[30];
		cdolData = new byte[30];

		pin = new byte[10];
		interData = new byte[50];
		Arrays.fill(interData, (byte) 0, 3, (byte) 0xff);

		cipher = new Key3DES();
	}

	/**
	 * Returns the fixed key-encryption key as 32 hex digits, a 16-byte 3DES key; it encrypts the
	 * device-based seed in buildKey and, after blob decryption, drives verifyMac and
	 * decryptSegment.
	 */
	public String getKek() {
		return "38383838383838383838383838383838";
	}

	/**
	 * 检测HCE环境是否存在
	 * 
	 * @return 9000 HCE环境已经存在，可执行相应操作
	 */
	public String checkHCEEnvironment() {
		// Performs no check; the status is constant.
		return "9000";
	}

	/**
	 * 对传递的DGI数据验证MAC并解密后，分析并持久化到数据库中；失败时删除该应用已保存的数据
	 * 
	 * @return 9000 保存成功 6985 应用已初始化或参数不满足使用条件 6984 应用无效的数据
	 *         6988 个人化命令中的 mac 验证失败 6f00 加解密错误 6700 逻辑长度有错
	 *         6a80 不正确的参数标签 8001 读取数据错误 8003 数据类型不存在 8005 密钥列表为空 6A81 不支持的应用类型
	 */
	public String initHCEEnvironment(InputStream istream, ArrayList list, int cardType) {
		String sRe = "";
		// Clears what a previous load left in the shared buffers; storeData appends into tlvBuffer
		// from the count in its byte 0 and relies on storedLength starting at 0, so calling
		// storeData directly skips this reset.
		storedLength = 0;

		Arrays.fill(tlvBuffer, (byte) 0);
		Arrays.fill(dolOffset, (byte) 0);
		Arrays.fill(cdolData, (byte) 0);
		Arrays.fill(pin, (byte) 0);
		Arrays.fill(interData, (byte) 0, 3, (byte) 0xff);

		// getDefaultApp prefixes 9000, so after hex decoding bytes 0-1 are 0x90 0x00 and byte 2 is
		// the state byte; state 23 gives {0x90, 0x00, 0x23}.
		byte byDefaultBit[] = BasicUtil.hexStringToBytes(getDefaultApp());
		// When the flag for cardType is already set, the load is refused before the database is
		// touched.
		if (JUtils.z_CheckBit(byDefaultBit[2], (byte) cardType)) // 已经有初始化标志
			return "6985";

		else if ((list == null) || (istream == null) || list.size() > 20) {
			// The 20-entry cap matches getLimitKeyMaxSaveNumber and the 20-minus-count arithmetic
			// in getLimitKeyLeftTimes.
			return "6985";
		}

		try {
			sRe = storeData(istream, list, cardType);

		} catch (DataException e) {
			// Any DataException, including one raised after rows were already inserted, triggers
			// delete_table_by_type for this card type; the state flags are set only at the end of
			// storeData, so a failed load leaves the type unflagged. The exception message becomes
			// the returned status.
			dataUtil.open();
			dataUtil.delete_table_by_type(cardType);
			dataUtil.close();
			sRe = e.getMessage();
		}

		return sRe;
	}

	/**
	 * @param istream
	 *            加密的个人化数据
	 * @param list
	 *            限制密钥列表，首条数据参与生成解密密钥
	 * @param cardType
	 *            应用类型 1~4
	 * @return 9000 保存成功
	 * @throws DataException
	 *             错误状态码
	 */
	public String storeData(InputStream istream, ArrayList list, int cardType) throws DataException {
		byte[] netData;
		int pos = 0;
		int dgiLen = 0;
		int dgiNum = 0;
		int decryptLen = 0;

		// Reads the whole stream into memory in 1 KB chunks; any IOException becomes status 8001.
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			netData = new byte[1024];

			while (true) {
				int size = istream.read(netData);
				if (size == -1)
					break;
				bytes.write(netData, 0, size);
			}
			netData = bytes.toByteArray();
		} catch (IOException e) {
			throw new DataException("8001");
		}

		// buildKey must run before SetKeyValue(key) because it loads the KEK into the same cipher
		// to derive this key.
		byte[] key = buildKey(list);

		cipher.SetKeyValue(key);

		try {
			// Decrypts the entire blob in ECB mode with the derived key; any cipher failure maps
			// to 6f00.
			netData = cipher.ECBDecrypt(netData);
		} catch (Exception e) {
			throw new DataException("6f00");
		}

		// 使用初始密钥解密
		cipher.SetKeyValue(getKek());
		// The value returned by removePadding is used as the unpadded length; netData keeps its
		// full size, so later reads rely on offsets rather than netData.length.
		decryptLen = BasicUtil.removePadding(netData, 0, netData.length - 1);

		/*
		 * ***************************start to parse and analyze DGI data**********************************
		 */

		BasicUtil.bytesToHexString(netData, pos, 53);
		// Header layout: a 53-byte field, a 4-byte field, then the 4-byte length of the DGI
		// section, so 53 + 4 + 4 = 61 bytes precede that section.
		pos += 53;

		BasicUtil.bytesToHexString(netData, pos, 4);
		pos += 4;

		dgiLen = BasicUtil.bytesToInt(netData, pos, 4);
		pos += 4;

		// The declared length must cover exactly everything after the 61-byte header; an unpadded
		// length of 161 requires dgiLen 100.
		if (dgiLen != decryptLen - 61) {
			throw new DataException("6700"); // 长度不正确
		}

		// The MAC is the last 8 bytes of the DGI section; with dgiLen 100 it sits at bytes 153-160
		// and the MAC input is the 92 bytes from 61. sMac is captured here because verifyMac
		// zeroes those bytes.
		int macPos = dgiLen + 61 - 8;
		String sMac = BasicUtil.bytesToHexString(netData, macPos, 8);

		// Runs under the KEK reloaded above, not the derived key.
		int re = verifyMac(cipher, netData, pos, dgiLen - 8, sMac);
		if (re != 0) {
			throw new DataException("6988");
		}

		// parse global info
		BasicUtil.bytesToHexString(netData, pos, 6);
		// Global info at the start of the DGI section: 6 bytes, 4 bytes, 1 byte, a one-byte length
		// plus that many version bytes, 4 bytes, 2 bytes, and finally the 2-byte DGI count.
		pos += 6;

		BasicUtil.bytesToHexString(netData, pos, 4);
		pos += 4;

		BasicUtil.bytesToInt(netData, pos, 1);
		pos += 1;

		int blobVerLen = BasicUtil.bytesToInt(netData, pos, 1);
		pos += 1;

		BasicUtil.bytesToHexString(netData, pos, blobVerLen);
		pos += blobVerLen;

		BasicUtil.bytesToInt(netData, pos, 4);
		pos += 4;

		BasicUtil.bytesToInt(netData, pos, 2);
		pos += 2;

		// dgiNum bounds each type's parsing loop; every DGI there is a 2-byte tag, a 2-byte length
		// and its value.
		dgiNum = BasicUtil.bytesToInt(netData, pos, 2);
		pos += 2;

		/****************************************************************************************************************************************************************************/
		switch (cardType) { // start parse DGI data according to card type
		case 1: {
			Arrays.fill(dolOffset, (byte) -1); // DOL offset of each tag in DOL data, (-1) represent
												// that refer tag does not exist
			dataUtil.open();
			for (int i = 0; i < dgiNum; i++) {
				String sDGI = BasicUtil.bytesToHexString(netData, pos, 2);

				Log.d("analyzeDGI : ", sDGI);
				// stag is a signed short, so DGIs 8000 and above are negative and never pass the
				// stag > 0x100 range test below; they are reached only through the explicit
				// comparisons.
				short stag = BasicUtil.getShort(netData, pos);
				pos += 2;
				dgiLen = BasicUtil.bytesToInt(netData, pos, 2); // get length
				if (dgiLen != 0) {
					pos += 2;
				}

				// sVal is the DGI value as hex; encrypted tags inside it are replaced with
				// plaintext before it is stored under the DGI tag.
				String sVal = BasicUtil.bytesToHexString(netData, pos, dgiLen);

				// Record DGIs 0101 to 0B00: selected tags are also stored on their own. The code
				// treats an sTagTrace offset as the position of the tag's length byte, so the
				// value starts one byte later.
				if (stag > 0x100 && stag <= 0xb00) {
					int offset;
					if ((offset = BasicUtil.sTagTrace((short) 0x5a, netData, pos, dgiLen, true)) != -1)
						dataUtil.insert_table_by_type("5A", netData[offset],
								BasicUtil.bytesToHexString(netData, offset + 1, netData[offset]), cardType);

					if ((offset = BasicUtil.sTagTrace((short) 0x5f34, netData, pos, dgiLen, true)) != -1)
						dataUtil.insert_table_by_type("5F34", netData[offset],
								BasicUtil.bytesToHexString(netData, offset + 1, netData[offset]), cardType);

					// CDOL1 (8C): the length is read unsigned, the raw list is stored, then
					// storeDolTags fills dolOffset slots 0-11 and its result goes into
					// cdolData[0].
					if ((offset = BasicUtil.sTagTrace((short) 0x8c, netData, pos, dgiLen, true)) > 0) {
						short s = JUtils.makeUnsignedShortByte(netData[offset++]);

						byte b[] = new byte[s];
						System.arraycopy(netData, offset, b, 0, s);
						dataUtil.insert_table_by_type("CDOL1", s, BasicUtil.bytesToHexString(netData, offset, s),
								cardType);

						short sIndex = storeDolTags(b, true);
						cdolData[0] = (byte) sIndex;
					}

					// CDOL2 (8D): same steps as CDOL1, but storeDolTags fills slots 12-25 and the
					// result goes into cdolData[1].
					if ((offset = BasicUtil.sTagTrace((short) 0x8d, netData, pos, dgiLen, true)) > 0) {
						short s = JUtils.makeUnsignedShortByte(netData[offset++]);
						byte b[] = new byte[s];
						System.arraycopy(netData, offset, b, 0, s);
						dataUtil.insert_table_by_type("CDOL2", s, BasicUtil.bytesToHexString(netData, offset, s),
								cardType);
						short sIndex = storeDolTags(b, false);
						cdolData[1] = (byte) sIndex;
					}

					// For 9F49 the value after its length byte is scanned with tag 0, and that
					// result becomes cdolData[2].
					if ((offset = BasicUtil.sTagTrace((short) 0x9f49, netData, pos, dgiLen, true)) > 0) {
						cdolData[2] = (byte) BasicUtil.sTagTrace((short) 0, netData, (short) (offset + 1),
								(short) (netData[offset] & 0xff), false);
					}

					// Tags 57, 9F1F and 9F61 hold ciphertext under the KEK; each decryptSegment
					// call swaps one ciphertext in sVal for its plaintext, and since netData
					// itself never changes, offsets found in it still locate the remaining
					// ciphertexts.
					if ((offset = BasicUtil.sTagTrace((short) 0x57, netData, pos, dgiLen, true)) > 0)
						sVal = decryptSegment(netData, offset, sVal);

					if ((offset = BasicUtil.sTagTrace((short) 0x9f1f, netData, pos, dgiLen, true)) > 0) {
						sVal = decryptSegment(netData, offset, sVal);
					}

					if ((offset = BasicUtil.sTagTrace((short) 0x9f61, netData, pos, dgiLen, true)) > 0) {
						sVal = decryptSegment(netData, offset, sVal);
					}

					dataUtil.insert_table_by_type(sDGI, dgiLen, (sVal == null) ? "" : sVal, cardType);

				} else if (stag == (short) 0xa001) {
					int offset;
					if ((offset = BasicUtil.sTagTrace((short) 0xa5, netData, pos, dgiLen, true)) != -1)
						dataUtil.insert_table_by_type("A5", netData[offset] + 2,
								BasicUtil.bytesToHexString(netData, offset - 1, netData[offset] + 2), cardType);

					dataUtil.insert_table_by_type(sDGI, dgiLen, (sVal == null) ? "" : sVal, cardType);
				} else if (stag == (short) 0xa002) {
					String str = "";
					byte[] temp = Util.SubBytes(netData, pos, pos + dgiLen);
					short msgLen = (short) temp.length;
					short offset = 0;
					int cpyLen = 0;
					byte[] pdolTagValue = new byte[msgLen]; // 出现填充时，有可能比msgLen小，以实际内容为准
					// Stops when one byte or less remains, so a single trailing pad byte is not
					// parsed as a tag.
					while (offset < msgLen - 1) {
						short tagTemp = JUtils.sGetTag(temp, offset);
						short lenPos = (short) (offset + JUtils.sGetTagLen(tagTemp));
						short valuePos = (short) (lenPos + 1);
						short len = (short) (temp[lenPos] & 0xff);
						int dest; // tag 值在 pdolTagValue 中的起始位置
						switch (tagTemp) {
						case (short) 0x9f14:
							dest = 4;
							break;
						case (short) 0x9f23:
							dest = 5;
							break;
						case (short) 0x9f4f:
							dest = 75;
							break;
						case 0xc3:
							dest = 18;
							break;
						case 0xc4:
							dest = 24;
							break;
						case 0xc5:
							dest = 21;
							break;
						case 0xc7:
							dest = 56;
							break;
						case 0xc8:
							dest = 54;
							break;
						case 0xc9:
							dest = 27;
							break;
						case 0xca:
							dest = 6;
							break;
						case 0xcb:
							dest = 12;
							break;
						case 0xd1:
							dest = 29;
							break;
						case 0xd3:
							dest = 57;
							break;
						case 0xd5:
							dest = 0;
							break;
						case 0xd6:
							dest = 2;
							break;
						default:
							throw new DataException("6a80"); // 表示不正确的参数标签，需要重新存储
						}
						System.arraycopy(temp, valuePos, pdolTagValue, dest, len);
						offset = (short) (valuePos + len);
						cpyLen += len;
					}

					str = BasicUtil.bytesToHexString(pdolTagValue, 0, cpyLen);
					dataUtil.insert_table_by_type(sDGI, cpyLen, (str == null) ? "" : str, cardType);
				} else if (stag == (short) 0xa004) {
					dataUtil.insert_table_by_type(sDGI, dgiLen, (sVal == null) ? "" : sVal, cardType);
				} else if (stag == (short) 0xa005) {
					// A005 is read from one byte earlier, so the low length byte is included and
					// the stored length is dgiLen + 1.
					sVal = BasicUtil.bytesToHexString(netData, pos - 1, dgiLen + 1);
					dataUtil.insert_table_by_type(sDGI, dgiLen + 1, (sVal == null) ? "" : sVal, cardType);
				} else if (stag == (short) 0xa006) {
					dataUtil.insert_table_by_type(sDGI, dgiLen, (sVal == null) ? "" : sVal, cardType);
				} else if (stag == (short) 0xa007 || stag == (short) 0xa008 || stag == (short) 0xa009) {
					// 累积到 tlvBuffer，tlvBuffer[0] 为已存长度
					byte used = tlvBuffer[0];
					// Appends each A007/A008/A009 value after the bytes already collected and adds
					// its length to tlvBuffer[0]; the later pass maps by tag, so the order of
					// these DGIs does not matter.
					System.arraycopy(netData, pos, tlvBuffer, used + 1, dgiLen);
					tlvBuffer[0] += dgiLen;
				} else if (stag == (short) 0xa00a) {
					// A00A must be exactly 17 bytes, otherwise 6700.
					if (dgiLen != 17) {
						throw new DataException("6700"); // 表示逻辑长度有误，需要重新存储
					}
					dataUtil.insert_table_by_type(sDGI, dgiLen, (sVal == null) ? "" : sVal, cardType);
				} else if (stag == (short) 0x8000) {
					if (dgiLen != 48) {
						throw new DataException("6700");
					}
					dataUtil.insert_table_by_type(sDGI, dgiLen, (sVal == null) ? "" : sVal, cardType);
				} else if (stag == (short) 0x8010) {
					// The first eight value bytes of 8010 go into pin[2..9]; nothing is stored
					// until after the loop.
					System.arraycopy(netData, pos, pin, 2, 8);
				} else if (stag == (short) 0x9000) {
					dataUtil.insert_table_by_type(sDGI, dgiLen, (sVal == null) ? "" : sVal, cardType);
				} else if (stag == (short) 0x9010) {
					// Value bytes 3 and 4 of 9010 go into pin[0] and pin[1].
					pin[0] = netData[pos + 3];
					pin[1] = netData[pos + 4];
				} else if (stag == (short) 0xa200) {
					dataUtil.insert_table_by_type(sDGI, dgiLen, (sVal == null) ? "" : sVal, cardType);
				} else if (stag == (short) 0xa201) {
					dataUtil.insert_table_by_type(sDGI, dgiLen, (sVal == null) ? "" : sVal, cardType);
				} else if (stag == (short) 0x8400) {
					dataUtil.insert_table_by_type(sDGI, dgiLen, (sVal == null) ? "" : sVal, cardType);
				} else if (stag == (short) 0xa200) {
					dataUtil.insert_table_by_type(sDGI, dgiLen, (sVal == null) ? "" : sVal, cardType);
				} else if (stag == (short) 0xb002) {
					String str = "";
					byte[] temp = Util.SubBytes(netData, pos, pos + dgiLen);
					short msgLen = (short) temp.length;
					short offset = 0;
					int cpyLen = 0;
					byte[] pdolTagValue = new byte[msgLen]; // 出现填充时，有可能比msgLen小，以实际内容为准
					while (offset < msgLen - 1) {
						short tagTemp = JUtils.sGetTag(temp, offset);
						short lenPos = (short) (offset + JUtils.sGetTagLen(tagTemp));
						short valuePos = (short) (lenPos + 1);
						short len = (short) (temp[lenPos] & 0xff);
						int dest = 13;
						switch (tagTemp) {
						case 0xcd:
							dest = 6;
							break;
						case 0xce:
							dest = 3;
							break;
						case 0xcf:
							dest = 9;
							break;
						case 0xd7:
							dest = 0;
							break;
						case 0xda:
						case 0xdb:
						case 0xdc:
						case 0xdd:
							break; // 4个标签同一位置
						default:
							throw new DataException("6a80"); // 表示不正确的参数标签，需要重新存储
						}
						System.arraycopy(temp, valuePos, pdolTagValue, dest, len);
						offset = (short) (valuePos + len);
						cpyLen += len;
					}
					str = BasicUtil.bytesToHexString(pdolTagValue, 0, cpyLen);
					dataUtil.insert_table_by_type(sDGI, cpyLen, (str == null) ? "" : str, cardType);
				} else if (stag == (short) 0xb005) {
					sVal = BasicUtil.bytesToHexString(netData, pos - 1, dgiLen + 1);
					dataUtil.insert_table_by_type(sDGI, dgiLen + 1, (sVal == null) ? "" : sVal, cardType);
				} else {
					// Remaining DGIs are accepted only for 8201 to 8205 and stored with length
					// dgiLen + 1; any other tag throws 8003.
					if ((stag != (short) 0x8201) && (stag != (short) 0x8202) && (stag != (short) 0x8203)
							&& (stag != (short) 0x8204) && stag != (short) 0x8205) {
						throw new DataException("8003"); // 数据类型不存在
					}
					dataUtil.insert_table_by_type(sDGI, dgiLen + 1, (sVal == null) ? "" : sVal, cardType);
				}

				// Moves past the value to the next DGI header.
				pos += dgiLen;
			}

			// 汇总 A007/A008/A009 中的数据
			short total = tlvBuffer[0];
			byte[] a00xData = new byte[58];
			short offset = 1;
			while (offset < total - 1) {
				short tagTemp = JUtils.sGetTag(tlvBuffer, offset);
				short lenPos = (short) (offset + JUtils.sGetTagLen(tagTemp));
				short valuePos = (short) (lenPos + 1);
				short len = (short) (tlvBuffer[lenPos] & 0xff);
				int dest;
				switch (tagTemp) {
				case (short) 0x9f7e:
					dest = 10;
					break;
				case (short) 0xdf01:
					dest = 8;
					break;
				case (short) 0xdf02:
					dest = 2;
					break;
				case (short) 0xdf03:
					dest = 3;
					break;
				case (short) 0xdf04:
					dest = 5;
					break;
				case (short) 0xdf05:
					dest = 0;
					break;
				case (short) 0xdf55:
					dest = 7;
					break;
				default:
					throw new DataException("6a80");
				}
				System.arraycopy(tlvBuffer, valuePos, a00xData, dest, len);
				offset = (short) (valuePos + len);
			}
			String sA00x = BasicUtil.bytesToHexString(a00xData, 0, 58);
			dataUtil.insert_table_by_type("A007_A008_A009", 58, (sA00x == null) ? "" : sA00x, cardType);

			// Saves the offset tables, the PIN bytes and an application-state value of 1 for type
			// 1.
			dataUtil.insert_table_by_type("DOLOffSet", dolOffset.length, Util.byte2hex(dolOffset), cardType);
			dataUtil.insert_table_by_type("C001", cdolData.length, Util.byte2hex(cdolData), cardType);
			dataUtil.insert_table_by_type("PIN", pin.length, Util.byte2hex(pin), cardType);
			dataUtil.insert_table_by_type("m_byAppState", 1, "1", cardType);

			dataUtil.close();
			break;
		}

		/****************************************************************************************************************************************************************************/
		case 3: {
			Arrays.fill(dolOffset, (byte) -1); // DOL offset of each tag in DOL data, (-1) represent
												// that refer tag does not exist
			dataUtil.open();
			for (int i = 0; i < dgiNum; i++) {
				String sDGI = BasicUtil.bytesToHexString(netData, pos, 2);
				Log.d("analyzeDGI : ", sDGI);
				short stag = BasicUtil.getShort(netData, pos);
				pos += 2;
				dgiLen = BasicUtil.bytesToInt(netData, pos, 2); // get length
				if (dgiLen != 0) {
					pos += 2;
				}
				String sVal = BasicUtil.bytesToHexString(netData, pos, dgiLen);

				// Type 3 records also store 9F63 separately; 57 is decrypted and its plaintext
				// value is stored again as its own row.
				if (stag > 0x100 && stag <= 0xb00) {
					int offset;
					if ((offset = BasicUtil.sTagTrace((short) 0x5a, netData, pos, dgiLen, true)) != -1)
						dataUtil.insert_table_by_type("5A", netData[offset],
								BasicUtil.bytesToHexString(netData, offset + 1, netData[offset]), cardType);

					if ((offset = BasicUtil.sTagTrace((short) 0x5f34, netData, pos, dgiLen, true)) != -1)
						dataUtil.insert_table_by_type("5F34", netData[offset],
								BasicUtil.bytesToHexString(netData, offset + 1, netData[offset]), cardType);

					if ((offset = BasicUtil.sTagTrace((short) 0x9f63, netData, pos, dgiLen, true)) != -1)
						dataUtil.insert_table_by_type("9F63", netData[offset],
								BasicUtil.bytesToHexString(netData, offset + 1, netData[offset]), cardType);

					if ((offset = BasicUtil.sTagTrace((short) 0x9f1f, netData, pos, dgiLen, true)) > 0)
						sVal = decryptSegment(netData, offset, sVal);

					if ((offset = BasicUtil.sTagTrace((short) 0x57, netData, pos, dgiLen, true)) > 0) {
						// Decrypts the 57 segment into sVal, then searches the decoded whole value
						// for 57 to store the plaintext track value alone.
						byte[] track = BasicUtil.hexStringToBytes(sVal = decryptSegment(netData, offset, sVal));
						int trackOffset;
						if ((trackOffset = BasicUtil.sTagTrace((short) 0x57, track, 0, track.length, true)) > 0)
							dataUtil.insert_table_by_type("57", track[trackOffset],
									BasicUtil.bytesToHexString(track, trackOffset + 1, track[trackOffset]), cardType);
					}

					if ((offset = BasicUtil.sTagTrace((short) 0x9f61, netData, pos, dgiLen, true)) > 0)
						sVal = decryptSegment(netData, offset, sVal);

					dataUtil.insert_table_by_type(sDGI, dgiLen, (sVal == null) ? "" : sVal, cardType);

				} else if (stag == (short) 0x9103) {
					short relitiveOffset = 2;
					short offset;
					// 解析 9F38 PDOL，记录各 tag 在 PDOL 数据中的偏移
					if ((offset = (short) BasicUtil.sTagTrace((short) 0x9f38, netData, (short) (pos + relitiveOffset),
							(short) (dgiLen - relitiveOffset), true)) != -1) {
						short dolLen = (short) (netData[offset] & 0xff);
						short start = (short) (offset + 1); // PDOL起始位置
						if (dolLen > 0) {
							short end = (short) (start + dolLen); // PDOL结束位置
							short tagVarLenOnBuffer = 0;
							while (start < end) {
								short sTagTemp = BasicUtil.sGetTag(netData, start);
								switch (sTagTemp) {
								case (short) 0x9f02:
									dolOffset[16] = (byte) tagVarLenOnBuffer;
									break;
								case (short) 0x9f03:
									dolOffset[17] = (byte) tagVarLenOnBuffer;
									break;
								case (short) 0x9f1a:
									dolOffset[18] = (byte) tagVarLenOnBuffer;
									break;
								case (short) 0x9f21:
								case (short) 0x9f33:
								case (short) 0x9f4e:
								case (short) 0x9f7a:
								case (short) 0xdf60:
									break;
								case (short) 0x9f37:
									dolOffset[23] = (byte) tagVarLenOnBuffer;
									break;
								case (short) 0x9f66:
									dolOffset[15] = (byte) tagVarLenOnBuffer;
									break;
								case 0x95:
									dolOffset[19] = (byte) tagVarLenOnBuffer;
									break;
								case 0x9a:
									dolOffset[21] = (byte) tagVarLenOnBuffer;
									break;
								case 0x9c:
									dolOffset[22] = (byte) tagVarLenOnBuffer;
									break;
								case 0x5f2a:
									dolOffset[20] = (byte) tagVarLenOnBuffer;
									break;
								default:
									throw new DataException("6984");
								}
								// Moves past the tag to its length byte, adds that length to the
								// running offset, then steps past the length byte.
								start += BasicUtil.sGetTagLen(sTagTemp);
								tagVarLenOnBuffer += netData[start];
								start += 1; // DOL 中只有 tag 和长度，下一个tag起始地址
							}
							// interData[6] keeps the total PDOL data length only when it is
							// positive.
							if (tagVarLenOnBuffer > 0)
								interData[6] = (byte) tagVarLenOnBuffer;
						}
					}
					dataUtil.insert_table_by_type(sDGI, dgiLen, (sVal == null) ? "" : sVal, cardType);

				} else if (stag == (short) 0x0d01) {
					// 0D01 is only buffered; it has to come before 0E01 or 3001 so the two values
					// form one contiguous TLV list.
					storedLength = dgiLen;
					System.arraycopy(netData, pos, tlvBuffer, 0, dgiLen);
				} else if (stag == (short) 0x0e01 || stag == (short) 0x3001) {
					// Walks the combined 0D01 + 0E01 list and records the value positions,
					// relative to tlvBuffer, of 57, 5F34, 9F6C and 5F20 in interData; listed tags
					// are skipped and others throw 6a80.
					short total = (short) (dgiLen + storedLength);
					System.arraycopy(netData, pos, tlvBuffer, storedLength, dgiLen);
					short offset = 0;
					while (offset < total) {
						short tagID = BasicUtil.sGetTag(tlvBuffer, offset);
						short lenPos = (short) (offset + BasicUtil.sGetTagLen(tagID));
						short valuePos = (short) (lenPos + 1);
						short len = (short) (tlvBuffer[lenPos] & 0xff);
						switch (tagID) {
						case (short) 0x9f4f:
						case (short) 0x9f51:
						case (short) 0x9f52:
						case (short) 0x9f53:
						case (short) 0x9f54:
						case (short) 0x9f56:
						case (short) 0x9f57:
						case (short) 0x9f58:
						case (short) 0x9f59:
						case (short) 0x9f5c:
						case (short) 0x9f5d:
						case (short) 0x9f68:
						case (short) 0x9f6b:
						case (short) 0x9f6d:
						case (short) 0x9f6e:
						case (short) 0x9f72:
						case (short) 0x9f77:
						case (short) 0x9f78:
						case (short) 0x9f79:
							break;
						case (short) 0x9f6c:
							interData[2] = (byte) valuePos;
							break;
						case 0x57:
							interData[0] = (byte) valuePos;
							break;
						case 0x5f20:
							interData[3] = (byte) valuePos;
							break;
						case 0x5f34:
							interData[1] = (byte) valuePos;
							break;
						default:
							throw new DataException("6a80");
						}
						offset = (short) (valuePos + len);
					}
					int tagOffset;
					// 9F6E is searched in this DGI's own value, not in the combined buffer, and
					// stored separately.
					if ((tagOffset = BasicUtil.sTagTrace((short) 0x9f6e, netData, pos, dgiLen, true)) != -1) {
						byte len = netData[tagOffset];
						dataUtil.insert_table_by_type("9F6E", len,
								BasicUtil.bytesToHexString(netData, tagOffset + 1, len), cardType);
					}
					// The combined list is stored as one record whose length is the sum of both
					// parts.
					dataUtil.insert_table_by_type("0d01_0e01", total, BasicUtil.bytesToHexString(tlvBuffer, 0, total),
							cardType);

				} else if (stag == (short) 0x9207) {
					int offset;
					if ((offset = BasicUtil.sTagTrace((short) 0x9f10, netData, pos, dgiLen, true)) != -1) {
						byte b = netData[offset];
						dataUtil.insert_table_by_type("9f10", b, BasicUtil.bytesToHexString(netData, offset + 1, b),
								cardType);

						short len9207 = (short) (dgiLen - b - 3);
						dataUtil.insert_table_by_type("9207", len9207, BasicUtil.bytesToHexString(netData, pos, len9207),
								cardType);

					} else {
						dataUtil.insert_table_by_type("9207", dgiLen, (sVal == null) ? "" : sVal, cardType);
					}

					// The 94 value is stored on its own as well.
					if ((offset = BasicUtil.sTagTrace((short) 0x94, netData, pos, dgiLen, true)) != -1) {
						byte b = netData[offset];
						dataUtil.insert_table_by_type("94", b, BasicUtil.bytesToHexString(netData, offset + 1, b),
								cardType);
					}

				} else {
					// Other DGIs must be in this list, else 8003; they are stored unchanged.
					if ((stag != (short) 0x9102) && (stag != (short) 0x9104) && (stag != (short) 0x9203)
							&& (stag != (short) 0x9200) && (stag != (short) 0x8000) && (stag != (short) 0x9000)
							&& (stag != (short) 0x8201) && (stag != (short) 0x8202) && (stag != (short) 0x8203)
							&& (stag != (short) 0x8204) && (stag != (short) 0x8205)) {
						throw new DataException("8003"); // 数据类型不存在
					}
					dataUtil.insert_table_by_type(sDGI, dgiLen, (sVal == null) ? "" : sVal, cardType);
				}

				pos += dgiLen;
			}

			// Type 3 saves DOLOffSet and interData; no C001 or PIN row is written for it.
			dataUtil.insert_table_by_type("DOLOffSet", dolOffset.length, Util.byte2hex(dolOffset), cardType);
			dataUtil.insert_table_by_type("0d01_0e01_inter", interData.length,
					BasicUtil.bytesToHexString(interData, 0, interData.length), cardType);
			dataUtil.insert_table_by_type("m_byAppState", 1, "1", cardType);

			dataUtil.close();
			break;
		}

		/****************************************************************************************************************************************************************************/
		case 2:
		// Types 2 and 4 share one grammar close to type 3: no separate 94 row, only 0E01 completes
		// 0D01, DF71 is allowed in place of 9F6E, and 9F4D and 9200 get extra handling.
		case 4: {
			Arrays.fill(dolOffset, (byte) -1); // DOL offset of each tag in DOL data, (-1) represent
												// that refer tag does not exist
			dataUtil.open();
			for (int i = 0; i < dgiNum; i++) {
				String sDGI = BasicUtil.bytesToHexString(netData, pos, 2);
				Log.d("analyzeDGI : ", sDGI);
				short stag = BasicUtil.getShort(netData, pos);
				pos += 2;
				dgiLen = BasicUtil.bytesToInt(netData, pos, 2); // get length
				if (dgiLen != 0) {
					pos += 2;
				}
				String sVal = BasicUtil.bytesToHexString(netData, pos, dgiLen);

				if (stag > 0x100 && stag <= 0xb00) {
					int offset;
					if ((offset = BasicUtil.sTagTrace((short) 0x5a, netData, pos, dgiLen, true)) != -1)
						dataUtil.insert_table_by_type("5A", netData[offset],
								BasicUtil.bytesToHexString(netData, offset + 1, netData[offset]), cardType);

					if ((offset = BasicUtil.sTagTrace((short) 0x5f34, netData, pos, dgiLen, true)) != -1)
						dataUtil.insert_table_by_type("5F34", netData[offset],
								BasicUtil.bytesToHexString(netData, offset + 1, netData[offset]), cardType);

					if ((offset = BasicUtil.sTagTrace((short) 0x9f63, netData, pos, dgiLen, true)) != -1)
						dataUtil.insert_table_by_type("9F63", netData[offset],
								BasicUtil.bytesToHexString(netData, offset + 1, netData[offset]), cardType);

					// Offsets for 57 and 9F1F are taken from netData, which decryption never
					// changes, so decrypting 9F61 first does not shift them.
					int offset57 = BasicUtil.sTagTrace((short) 0x57, netData, pos, dgiLen, true);
					int offset9f1f = BasicUtil.sTagTrace((short) 0x9f1f, netData, pos, dgiLen, true);

					if ((offset = BasicUtil.sTagTrace((short) 0x9f61, netData, pos, dgiLen, true)) > 0)
						sVal = decryptSegment(netData, offset, sVal);

					if (offset9f1f > 0) {
						sVal = decryptSegment(netData, offset9f1f, sVal);
					}

					if (offset57 > 0) {
						byte[] track = BasicUtil.hexStringToBytes(sVal = decryptSegment(netData, offset57, sVal));
						int trackOffset;
						if ((trackOffset = BasicUtil.sTagTrace((short) 0x57, track, 0, track.length, true)) > 0)
							dataUtil.insert_table_by_type("57", track[trackOffset],
									BasicUtil.bytesToHexString(track, trackOffset + 1, track[trackOffset]), cardType);
					}

					dataUtil.insert_table_by_type(sDGI, dgiLen, (sVal == null) ? "" : sVal, cardType);

				} else if (stag == (short) 0x9103) {
					short relitiveOffset = 2;
					short searchLen = (short) (dgiLen - relitiveOffset);
					short searchStart = (short) (pos + relitiveOffset);
					short offsetContainer;
					short subOffset;
					if ((offsetContainer = (short) BasicUtil.sTagTrace((short) 0xbf0c, netData, searchStart, searchLen,
							true)) != -1
							&& (subOffset = (short) BasicUtil.sTagTrace((short) 0x9f4d, netData,
									(short) (offsetContainer + 1), searchLen, true)) != -1) {
						short valuePos = (short) (subOffset + 1);
						interData[7] = netData[valuePos];
						interData[8] = netData[(short) (valuePos + 1)];

						dataUtil.insert_table_by_type("9F4D", 0, "", cardType);
					}

					// Same PDOL offset mapping as type 3, searched from the same start and length.
					short offset;
					// 解析 9F38 PDOL，记录各 tag 在 PDOL 数据中的偏移
					if ((offset = (short) BasicUtil.sTagTrace((short) 0x9f38, netData, searchStart, searchLen,
							true)) != -1) {
						short dolLen = (short) (netData[offset] & 0xff);
						short start = (short) (offset + 1); // PDOL起始位置
						if (dolLen > 0) {
							short end = (short) (start + dolLen); // PDOL结束位置
							short tagVarLenOnBuffer = 0;
							while (start < end) {
								short sTagTemp = BasicUtil.sGetTag(netData, start);
								switch (sTagTemp) {
								case (short) 0x9f02:
									dolOffset[16] = (byte) tagVarLenOnBuffer;
									break;
								case (short) 0x9f03:
									dolOffset[17] = (byte) tagVarLenOnBuffer;
									break;
								case (short) 0x9f1a:
									dolOffset[18] = (byte) tagVarLenOnBuffer;
									break;
								case (short) 0x9f21:
								case (short) 0x9f33:
								case (short) 0x9f4e:
								case (short) 0x9f7a:
								case (short) 0xdf60:
									break;
								case (short) 0x9f37:
									dolOffset[23] = (byte) tagVarLenOnBuffer;
									break;
								case (short) 0x9f66:
									dolOffset[15] = (byte) tagVarLenOnBuffer;
									break;
								case 0x95:
									dolOffset[19] = (byte) tagVarLenOnBuffer;
									break;
								case 0x9a:
									dolOffset[21] = (byte) tagVarLenOnBuffer;
									break;
								case 0x9c:
									dolOffset[22] = (byte) tagVarLenOnBuffer;
									break;
								case 0x5f2a:
									dolOffset[20] = (byte) tagVarLenOnBuffer;
									break;
								default:
									throw new DataException("6984");
								}
								start += BasicUtil.sGetTagLen(sTagTemp);
								tagVarLenOnBuffer += netData[start];
								start += 1; // DOL 中只有 tag 和长度，下一个tag起始地址
							}
							if (tagVarLenOnBuffer > 0)
								interData[6] = (byte) tagVarLenOnBuffer;
						}
					}
					dataUtil.insert_table_by_type(sDGI, dgiLen, (sVal == null) ? "" : sVal, cardType);

				} else if (stag == (short) 0x0d01) {
					storedLength = dgiLen;
					System.arraycopy(netData, pos, tlvBuffer, 0, dgiLen);
				} else if (stag == (short) 0x0e01) {
					short total = (short) (dgiLen + storedLength);
					System.arraycopy(netData, pos, tlvBuffer, storedLength, dgiLen);
					short offset = 0;
					while (offset < total) {
						short tagID = BasicUtil.sGetTag(tlvBuffer, offset);
						short lenPos = (short) (offset + BasicUtil.sGetTagLen(tagID));
						short valuePos = (short) (lenPos + 1);
						short len = (short) (tlvBuffer[lenPos] & 0xff);
						switch (tagID) {
						case (short) 0x9f4f:
						case (short) 0x9f51:
						case (short) 0x9f52:
						case (short) 0x9f53:
						case (short) 0x9f54:
						case (short) 0x9f56:
						case (short) 0x9f57:
						case (short) 0x9f58:
						case (short) 0x9f59:
						case (short) 0x9f5c:
						case (short) 0x9f5d:
						case (short) 0x9f68:
						case (short) 0x9f6b:
						case (short) 0x9f6d:
						case (short) 0x9f72:
						case (short) 0x9f77:
						case (short) 0x9f78:
						case (short) 0x9f79:
						case (short) 0xdf71:
							break;
						case (short) 0x9f6c:
							interData[2] = (byte) valuePos;
							break;
						case 0x57:
							interData[0] = (byte) valuePos;
							break;
						case 0x5f20:
							interData[3] = (byte) valuePos;
							break;
						case 0x5f34:
							interData[1] = (byte) valuePos;
							break;
						default:
							throw new DataException("6a80");
						}
						offset = (short) (valuePos + len);
					}
					dataUtil.insert_table_by_type("0d01_0e01", total, BasicUtil.bytesToHexString(tlvBuffer, 0, total),
							cardType);

				} else if (stag == (short) 0x9207) {
					int offset;
					if ((offset = BasicUtil.sTagTrace((short) 0x9f10, netData, pos, dgiLen, true)) != -1) {
						byte b = netData[offset];
						dataUtil.insert_table_by_type("9f10", b, BasicUtil.bytesToHexString(netData, offset + 1, b),
								cardType);

						short len9207 = (short) (dgiLen - b - 3);
						dataUtil.insert_table_by_type("9207", len9207, BasicUtil.bytesToHexString(netData, pos, len9207),
								cardType);

					} else {
						dataUtil.insert_table_by_type("9207", dgiLen, (sVal == null) ? "" : sVal, cardType);
					}

				} else {
					if ((stag != (short) 0x9102) && (stag != (short) 0x9104) && (stag != (short) 0x9203)
							&& (stag != (short) 0x9200) && (stag != (short) 0x8000) && (stag != (short) 0x9000)
							&& (stag != (short) 0x8201) && (stag != (short) 0x8202) && (stag != (short) 0x8203)
							&& (stag != (short) 0x8204) && (stag != (short) 0x8205)) {
						throw new DataException("8003"); // 数据类型不存在
					}
					int offset;
					// For 9200 an embedded 9F10 is also stored as 9f10_9200 before the whole DGI
					// is stored.
					if (stag == (short) 0x9200
							&& (offset = BasicUtil.sTagTrace((short) 0x9f10, netData, pos, dgiLen, true)) != -1) {
						byte b = netData[offset];
						dataUtil.insert_table_by_type("9f10_9200", b,
								BasicUtil.bytesToHexString(netData, offset + 1, b), cardType);
					}
					dataUtil.insert_table_by_type(sDGI, dgiLen, (sVal == null) ? "" : sVal, cardType);
				}

				pos += dgiLen;
			}

			dataUtil.insert_table_by_type("DOLOffSet", dolOffset.length, Util.byte2hex(dolOffset), cardType);
			dataUtil.insert_table_by_type("0d01_0e01_inter", interData.length,
					BasicUtil.bytesToHexString(interData, 0, interData.length), cardType);
			dataUtil.insert_table_by_type("m_byAppState", 1, "1", cardType);

			dataUtil.close();
			break;
		}

		default:

			throw new DataException("6A81");
		}

		/*
		 * ***************************end to parse and analyze DGI data**********************************
		 */

		BasicUtil.bytesToInt(netData, pos + (BasicUtil.bytesToInt(netData, pos, 2) + 2), 2);

		// 保存限制密钥，每累加一条后总长度须为72的整数倍
		String sLimitKeys = "";
		int i;
		// Concatenates the limit keys; after each one the total length must be a multiple of 72
		// characters, else 6985, which makes initHCEEnvironment delete the rows just stored.
		for (i = 0; i < list.size(); i++) {
			sLimitKeys += list.get(i).toString();
			if (sLimitKeys.length() % 72 != 0) {
				throw new DataException("6985");
			}
		}

		dataUtil.open();
		// K001 stores the entry count as its length, which getLimitKeyLeftTimes and updateLimitKey
		// read back as r[1].
		dataUtil.insert_table_by_type("K001", i, sLimitKeys, cardType);
		dataUtil.close();
		// Only now are the personalized and default flags set.
		update_status_after_pers(cardType);

		return "9000";
	}

	/**
	 * 读取已个人化应用的 5A 或 5F34 数据
	 * 
	 * @return 9000+数据 成功 6a80 参数错误 6985 应用未个人化 6984 不支持的标签 8002 没找到数据
	 */
	public String getApplicationInfo(int schemeId, String sTags) {
		String sRe = "";

		if (schemeId <= 0 || schemeId > 4) {
			return "6a80"; // 传递错误子命令参数
		}

		if (sTags == null)
			return "6a80"; // 传递错误子命令参数

		byte byDefaultBit[] = BasicUtil.hexStringToBytes(getDefaultApp());

		if (!JUtils.z_CheckBit(byDefaultBit[2], (byte) schemeId)) // 应用未个人化
			return "6985";

		if ((sTags.compareToIgnoreCase("5A") != 0) && (sTags.compareToIgnoreCase("5F34") != 0)) {
			return "6984"; // 参数错误
		}

		dataUtil.open();
		// r[2] is read as the stored hex value, and the result is 9000 followed by it.
		Object r[] = dataUtil.get_value_by_tag(sTags, schemeId);
		dataUtil.close();

		if (r == null) {
			return "8002"; // 没找到数据上送
		}

		String sVal = (String) r[2];

		sRe = "9000" + sVal;

		return sRe;
	}

	/**
	 * Clears the type's flags first and deletes its rows only if that succeeded, so an unflagged
	 * or out-of-range type returns 6985 or 6a80 with no rows deleted.
	 */
	public String clearHCEEnvironment(int cardType) {
		String re = update_status_after_del(cardType);
		if (re.compareToIgnoreCase("9000") != 0) {
			return re;
		}

		dataUtil.open();

		dataUtil.delete_table_by_type(cardType);

		dataUtil.close();
		return "9000";

	}

	/**
	 * 获取指定应用下剩余可存储的限制密钥个数
	 * 
	 * @return 9000+个数（十六进制） 成功；6a80, 6985, 8002 失败
	 */
	public String getLimitKeyLeftTimes(int cardType) {

		if (cardType <= 0 || cardType > 4) {
			return "6a80"; // 传递错误子命令参数
		}

		byte byDefaultBit[] = BasicUtil.hexStringToBytes(getDefaultApp());
		if (!JUtils.z_CheckBit(byDefaultBit[2], (byte) cardType)) // 应用未个人化
			return "6985";

		dataUtil.open();
		Object r[] = dataUtil.get_value_by_tag("K001", cardType);
		dataUtil.close();
		if (r == null) {
			return "8002"; // 没找到数据
		}

		// Remaining capacity is 20 minus the stored count, in lowercase hex without padding: 5
		// stored gives 9000f, 20 stored gives 90000.
		int num = Integer.parseInt(String.valueOf(r[1]));
		String sRes = "9000" + Integer.toHexString(20 - num);
		return sRes;

	}

	/**
	 * 获取应用支持的限制密钥最大个数 0x14(20)
	 */
	public String getLimitKeyMaxSaveNumber(int type) {
		// Always 9000 followed by 14.
		return "9000" + Integer.toHexString(20);
	}

	/**
	 * 在指定应用下追加一批限制密钥
	 * 
	 * @return 9000成功，6a80, 6985, 8002 失败
	 */
	public String updateLimitKey(ArrayList list, int cardType) {
		if (cardType <= 0 || cardType > 4) {
			return "6a80"; // 传递错误子命令参数
		}

		byte byDefaultBit[] = BasicUtil.hexStringToBytes(getDefaultApp());

		if (!JUtils.z_CheckBit(byDefaultBit[2], (byte) cardType)) // 应用未个人化
			return "6985";

		dataUtil.open();
		Object r[] = dataUtil.get_value_by_tag("K001", cardType);
		dataUtil.close();
		if (r == null) {
			return "8002"; // 没找到数据
		}

		// The new total may not exceed 20 entries; a null list returns 6985.
		if (list == null || Integer.parseInt(String.valueOf(r[1])) + list.size() > 20) {
			return "6985";
		}

		int len = 0;
		String sTemp = "";
		for (len = 0; len < list.size(); len++) {
			// Entries are trimmed here, unlike in storeData; an empty list or a total that is not
			// a multiple of 72 characters returns 6985.
			sTemp += list.get(len).toString().trim();
		}

		if (len == 0 || (sTemp.length() % 72) != 0) {
			return "6985"; // 使用条件不满足
		}

		String sRe = "";

		dataUtil.open();
		// The count, the joined keys and true go to update_limitKey_by_type, whose status is
		// returned as is.
		sRe = dataUtil.update_limitKey_by_type("K001", len, sTemp, true, cardType);
		dataUtil.close();

		return sRe;

	}

	/**
	 * 删除指定应用下的全部限制密钥
	 */
	public String clearLimitKey(int cardType) {

		if (cardType <= 0 || cardType > 4) {
			return "6a80"; // 传递错误子命令参数
		}

		byte byDefaultBit[] = BasicUtil.hexStringToBytes(getDefaultApp());
		if (!JUtils.z_CheckBit(byDefaultBit[2], (byte) cardType)) // 应用未个人化
			return "6985";

		dataUtil.open();
		// Passes count 0, an empty value and false to update_limitKey_by_type and returns its
		// status.
		String sRe = dataUtil.update_limitKey_by_type("K001", 0, "", false, cardType);
		dataUtil.close();

		return sRe;

	}

	/**
	 * 设置默认应用，需要该应用已完成个人化
	 */
	public String setDefaultApp(int schemeId) {
		int temp = 0;
		String sRe = "";

		dataUtil.open();
		sRe = dataUtil.get_default_app();
		dataUtil.close();

		// get_default_app has no 9000 prefix, so the state byte here is rc[0], not index 2.
		byte rc[] = BasicUtil.hexStringToBytes(sRe);

		if (schemeId <= 0 || schemeId > 4) {
			return "6a80"; // 传递错误子命令参数
		}

		if (!JUtils.z_CheckBit(rc[0], (byte) schemeId)) {
			return "6985"; // 不存在已经初始化的应用
		}

		// Keeps the low-nibble personalized flags, clears every default bit and sets bit 3 +
		// schemeId; state 0x23 with schemeId 1 becomes 0x03 | 0x10 = 0x13.
		temp = rc[0];
		temp &= 0x0f;
		temp |= (1 << 3) << schemeId; // 默认
		rc[0] = (byte) temp;

		dataUtil.open();

		dataUtil.update_default_app("default-app", 1, BasicUtil.bytesToHexStringR(rc, 0, 1));
		dataUtil.close();

		return "9000";

	}

	/**
	 * 个人化完成后置应用状态为已个人化并设为默认应用
	 */
	public String update_status_after_pers(int cardType) {
		String sRe = "";

		byte rc[];

		dataUtil.open();
		sRe = dataUtil.get_default_app();
		dataUtil.close();

		rc = BasicUtil.hexStringToBytes(sRe);

		if (cardType <= 0 || cardType > 4) {
			return "6a80"; // 传递错误子命令参数
		}

		// A type that is already flagged is refused.
		if (JUtils.z_CheckBit(rc[0], (byte) cardType)) {
			return "6985"; // 已经存在已经初始化的应用
		}

		// State byte layout: bit cardType-1 marks personalized, bit cardType+3 marks default. For
		// cardType 2, 0x02 and 0x20 are set, and other default bits are cleared so the new type
		// becomes the only default.
		rc[0] &= 0x0f;
		rc[0] |= (1 << cardType - 1); // 已经个人化
		rc[0] |= (1 << 3) << cardType; // 默认

		dataUtil.open();
		dataUtil.update_default_app("default-app", 1, BasicUtil.bytesToHexStringR(rc, 0, 1));
		dataUtil.close();

		return "9000";
	}

	/**
	 * 删除应用后清除其个人化标志和默认标志
	 */
	public String update_status_after_del(int cardType) {
		String sRe = "";
		byte rc[];

		dataUtil.open();
		sRe = dataUtil.get_default_app();
		dataUtil.close();

		rc = BasicUtil.hexStringToBytes(sRe);

		if (cardType <= 0 || cardType > 4) {
			return "6a80"; // 传递错误子命令参数
		}

		if (!JUtils.z_CheckBit(rc[0], (byte) cardType)) {
			return "6985"; // 不存在已经初始化的应用
		}

		// Clears both bits for the type: 0x11, 0x22 or 0x44 for types 1 to 3, and masking with
		// 0x77 clears 0x88 for type 4.
		if (cardType == 1) {
			rc[0] &= (~(0x01 << 4 | 0x01));
		} else if (cardType == 2) {
			rc[0] &= (~(0x01 << 5 | 0x02));
		} else if (cardType == 3) {
			rc[0] &= (~(0x01 << 6 | 0x04));
		} else if (cardType == 4) {
			rc[0] &= 0x77;
		}

		dataUtil.open();

		dataUtil.update_default_app("default-app", 1, BasicUtil.bytesToHexStringR(rc, 0, 1));
		dataUtil.close();
		return "9000";

	}

	/**
	 * 返回 9000 + 应用状态数据
	 */
	public String getDefaultApp() {
		String sRe = "";

		dataUtil.open();
		sRe = dataUtil.get_default_app();
		dataUtil.close();
		// Callers that hex-decode this string find the state byte at index 2.
		return "9000" + sRe;
	}

	/*
	 * 由设备号和限制密钥列表首条数据生成个人化数据的解密密钥
	 * 
	 * @return 8005 密钥列表为空
	 */
	private byte[] buildKey(ArrayList list) throws DataException {
		byte[] key = null;
		String sKey;
		String sTemp = "";
		String m_strDeviceID;

		// An empty list throws 8005; a first entry shorter than 46 characters makes substring
		// throw StringIndexOutOfBoundsException, which is not a DataException.
		if (list.size() <= 0) {
			throw new DataException("8005");
		} else {
			sTemp = list.get(0).toString();
		}

		// Characters 42-45 of the first key entry form the entry-specific part of the seed.
		sTemp = sTemp.substring(42, 46);

		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Needs the telephony service and its device identifier; on Android this call requires the
		// phone-state permission.
		m_strDeviceID = tm.getDeviceId();

		sKey = m_strDeviceID + sTemp;

		// Left-pads with '0' to 32 hex digits (16 bytes); a 15-digit identifier plus 4 characters
		// gets 13 zeros. A longer seed is not truncated.
		while (sKey.length() < 32) {
			sKey = "0" + sKey;
		}
		cipher.SetKeyValue(getKek());

		try {
			// The seed encrypted under the KEK is the key that decrypts the personalization blob.
			key = cipher.ECBEncrypt(BasicUtil.hexStringToBytes(sKey));
		} catch (Exception e) {
			throw new DataException("6f00");
		}

		return key;
	}

	/**
	 * 解密 netData 中 pos 处（长度字节）开始的密文段，用明文替换 dgiValue 中的原密文段并修正外层长度
	 */
	private String decryptSegment(byte[] netData, int pos, String dgiValue) throws DataException {
		String sNewVal = "", sOldVal = "";

		byte[] decryptData = null;

		int cLen = 0;

		// pos is the length byte of an encrypted tag, read unsigned; sOldVal covers that byte plus
		// the ciphertext.
		short s = JUtils.makeUnsignedShortByte(netData[pos]);

		sOldVal = BasicUtil.bytesToHexString(netData, pos, s + 1);

		try {
			decryptData = cipher.ECBDecrypt(Util.SubBytes(netData, pos + 1, pos + s + 1));

		} catch (Exception e) {
			throw new DataException("6f00");
		}

		// The plaintext length after padding removal becomes the new single length byte; 24
		// ciphertext bytes holding 19 plaintext bytes shrink the segment by 5 bytes.
		cLen = BasicUtil.removePadding(decryptData, 0, decryptData.length - 1);

		sNewVal = BasicUtil.bytesToHexString(new byte[] { (byte) cLen }, 0, 1);

		sNewVal += BasicUtil.bytesToHexString(decryptData, 0, cLen);

		// String.replace swaps every occurrence of the old hex segment in the DGI value.
		String sTemp = dgiValue.replace(sOldVal, sNewVal);

		byte byNewValue[] = BasicUtil.hexStringToBytes(sTemp);

		// The outer template length is reduced by the same byte count, taken from byte 2 when byte
		// 1 is 0x80 and from byte 1 otherwise; in the example above it drops by 5.
		if (byNewValue[1] == (byte) 0x80) { // XX 80 XX 形式，长度在第三字节
			byNewValue[2] -= (sOldVal.length() - sNewVal.length()) / 2;
		} else
			// XX XX 的形式
			byNewValue[1] -= (sOldVal.length() - sNewVal.length()) / 2;

		return BasicUtil.bytesToHexString(byNewValue, 0, byNewValue.length);
	}

	/**
	 * 将数据按8字节异或后3DES加密，与 sMac 比较
	 * 
	 * @return 0 校验成功，-1 校验失败
	 */
	private static int verifyMac(Key3DES cipher, byte[] netData, int pos, int dataLen, String sMac) {

		int ret = -1;
		byte[] tmpMacString = null;

		// Zeroes the MAC bytes so a final partial block reads zeros; with pos 61 and dataLen 92
		// the last block starts at 149 and takes bytes 153-156 as zeros.
		Arrays.fill(netData, pos + dataLen, pos + dataLen + 8, (byte) 0); // 将保存的MAC位置填0

		tmpMacString = new byte[8];
		// XORs the data together in 8-byte blocks starting from the first block, then encrypts the
		// result once under the cipher's current key.
		System.arraycopy(netData, pos, tmpMacString, 0, 8);

		for (int i = pos + 8; i < pos + dataLen; i += 8) {
			BasicUtil.v_arrayXOR(tmpMacString, 0, netData, i, 8);
		}

		try {
			tmpMacString = cipher.ECBEncrypt(tmpMacString);

		} catch (Exception e) {
			return -1;
		}

		String temp = BasicUtil.bytesToHexString(tmpMacString, 0, tmpMacString.length);

		// The comparison is case-insensitive against the hex captured before zeroing.
		if (!sMac.equalsIgnoreCase(temp)) {
			ret = -1;
		} else {
			ret = 0;
		}

		return ret;
	}

	/**
	 * Reads tlv and writes only dolOffset, recording sTagTrace results for a fixed set of DOL tags
	 * from CDOL1 or CDOL2.
	 */
	private short storeDolTags(byte[] tlv, boolean isCdol1) {
		short len = (short) tlv.length;
		int id = 0;

		if (!isCdol1) { // CDOL2：另记录 8A、91 的偏移，其余偏移从 12 开始存放
			dolOffset[25] = (byte) BasicUtil.sTagTrace((short) 0x8a, tlv, 0, len, false);
			dolOffset[24] = (byte) BasicUtil.sTagTrace((short) 0x91, tlv, 0, len, false);
			id = 12;
		}
		// Writes 12 consecutive slots from id, 0-11 for CDOL1 and 12-23 for CDOL2, each holding
		// the byte form of sTagTrace's result for that tag.
		dolOffset[id++] = (byte) BasicUtil.sTagTrace((short) 0x9f02, tlv, 0, len, false);
		dolOffset[id++] = (byte) BasicUtil.sTagTrace((short) 0x9f03, tlv, 0, len, false);
		dolOffset[id++] = (byte) BasicUtil.sTagTrace((short) 0x9f1a, tlv, 0, len, false);
		dolOffset[id++] = (byte) BasicUtil.sTagTrace((short) 0x95, tlv, 0, len, false);
		dolOffset[id++] = (byte) BasicUtil.sTagTrace((short) 0x5f2a, tlv, 0, len, false);
		dolOffset[id++] = (byte) BasicUtil.sTagTrace((short) 0x9a, tlv, 0, len, false);
		dolOffset[id++] = (byte) BasicUtil.sTagTrace((short) 0x9c, tlv, 0, len, false);
		dolOffset[id++] = (byte) BasicUtil.sTagTrace((short) 0x9f37, tlv, 0, len, false);
		dolOffset[id++] = (byte) BasicUtil.sTagTrace((short) 0x9f35, tlv, 0, len, false);
		dolOffset[id++] = (byte) BasicUtil.sTagTrace((short) 0x9f45, tlv, 0, len, false);
		dolOffset[id++] = (byte) BasicUtil.sTagTrace((short) 0x9f4c, tlv, 0, len, false);
		dolOffset[id] = (byte) BasicUtil.sTagTrace((short) 0x9f34, tlv, 0, len, false);

		// The tag-0 scan result is returned and stored by the caller in cdolData.
		int sum = BasicUtil.sTagTrace((short) 0, tlv, 0, len, false);
		return (short) sum;
	}
}
