/*
 * Declares the card-side calls for reading and updating personalization data, each one a default
 * method that throws DataException with status word 8002. An implementing class overrides only the
 * items it actually keeps, so one interface serves card types that hold different data. A caller
 * learns that an item is absent from the exception's message, not from a null result.
 */
package com.zc.card;

import com.zc.crypt.Key3DES;
import com.zc.utils.DataException;

/**
 * 卡片端读取、更新个人化数据的接口；未实现的方法表示数据不存在（8002）
 */
public interface Declaration {

	default int getStatusFlag() throws DataException {
		throw new DataException("8002");
	}

	default void setStatusFlag(byte flag) throws DataException {
		throw new DataException("8002");
	}

	default void update_A002_by_tag(short tag, byte[] trans_data, short start_offset, short len) throws DataException {
		throw new DataException("8002");
	}

	default void update_A005_by_tag(short tag, byte[] trans_data, short start_offset, short len) throws DataException {
		throw new DataException("8002");
	}

	default void update_C001_by_tag(short tag, byte[] trans_data, short start_offset, short len) throws DataException {
		throw new DataException("8002");
	}

	default short get_public_key_length() throws DataException {
		throw new DataException("8002");
	}

	default byte[] get_fci() throws DataException {
		throw new DataException("8002");
	}

	default String get_file_record(String tag) throws DataException {
		throw new DataException("8002");
	}

	default byte[] get_gpo_response() throws DataException {
		throw new DataException("8002");
	}

	default byte[] get_CDOL1() throws DataException {
		throw new DataException("8002");
	}

	default byte[] get_CDOL2() throws DataException {
		throw new DataException("8002");
	}

	default byte[] get_Dol_Offset() throws DataException {
		throw new DataException("8002");
	}

	/**
	 * The tests read the returned array as the key's index, then the user name, then a Key3DES, in
	 * that order.
	 */
	default Object[] get_limit_key() throws DataException {
		throw new DataException("8002");
	}

	default Key3DES get_IDN_key() throws DataException {
		throw new DataException("8002");
	}

	default Key3DES get_MAC_key() throws DataException {
		throw new DataException("8002");
	}

	default String[] get_private_key_value() throws DataException {
		throw new DataException("8002");
	}

	default short get_len_by_tag(short tag) throws DataException {
		throw new DataException("8002");
	}
}
