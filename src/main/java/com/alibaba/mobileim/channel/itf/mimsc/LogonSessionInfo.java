/*
 * Describes one logon session as four byte fields and two strings, and writes it to or reads it
 * from a PackData stream field by field. packData and unpackData share one layout: a field count,
 * then a type tag and a value for each field, always in the same order. size() reports the bytes
 * packData will emit, so the three methods must change together. The pack methods are
 * package-private, so only code in this package can drive them.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.PackData;
import com.alibaba.mobileim.channel.itf.PackException;

public class LogonSessionInfo {
	private byte appId_;
	private byte devtype_;
	private byte status_;
	private byte extraFlag_;
	private String version_;
	private String remark_;

	public byte getAppId() {
		return appId_;
	}

	public void setAppId(byte appId_) {
		this.appId_ = appId_;
	}

	public byte getDevtype() {
		return devtype_;
	}

	public void setDevtype(byte devtype_) {
		this.devtype_ = devtype_;
	}

	public byte getStatus() {
		return status_;
	}

	public void setStatus(byte status_) {
		this.status_ = status_;
	}

	public byte getExtraFlag() {
		return extraFlag_;
	}

	public void setExtraFlag(byte extraFlag_) {
		this.extraFlag_ = extraFlag_;
	}

	public String getVersion() {
		return version_;
	}

	public void setVersion(String version_) {
		this.version_ = version_;
	}

	public String getRemark() {
		return remark_;
	}

	public void setRemark(String remark_) {
		this.remark_ = remark_;
	}

	/**
	 * 19 is the fixed part of the encoding, and PackData.stringLen adds the variable part for each
	 * of the two strings.
	 */
	int size() {
		int nSize = 19;
		nSize += PackData.stringLen(version_);
		nSize += PackData.stringLen(remark_);
		return nSize;
	}

	void packData(PackData packdata) {
		// The leading 6 is the field count that unpackData checks. Tag 2 then goes before each
		// byte value and tag 64 before each string.
		packdata.packByte((byte) 6);
		packdata.packByte((byte) 2);
		packdata.packByte((byte) appId_);
		packdata.packByte((byte) 2);
		packdata.packByte((byte) devtype_);
		packdata.packByte((byte) 2);
		packdata.packByte((byte) status_);
		packdata.packByte((byte) 2);
		packdata.packByte((byte) extraFlag_);
		packdata.packByte((byte) 64);
		packdata.packString(version_);
		packdata.packByte((byte) 64);
		packdata.packString(remark_);
	}

	void unpackData(PackData packdata) throws PackException {
		int nNextStartPos;
		byte nField_0 = packdata.unpackByte();
		// nField_0 is a signed byte, so a count above 127 reads as negative and fails the check
		// below with PACK_LENGTH_ERROR.
		nNextStartPos = nField_0;
		if (nNextStartPos < 6) {
			throw new PackException(3,
					"PACK_LENGTH_ERROR");
		}
		byte nFiledType = packdata.unpackFieldType().baseType_;
		if (nFiledType != 2) {
			throw new PackException(5,
					"PACK_TYPEMATCH_ERROR");
		}
		appId_ = packdata.unpackByte();
		nFiledType = packdata.unpackFieldType().baseType_;
		if (nFiledType != 2) {
			throw new PackException(5,
					"PACK_TYPEMATCH_ERROR");
		}
		devtype_ = packdata.unpackByte();
		nFiledType = packdata.unpackFieldType().baseType_;
		if (nFiledType != 2) {
			throw new PackException(5,
					"PACK_TYPEMATCH_ERROR");
		}
		status_ = packdata.unpackByte();
		nFiledType = packdata.unpackFieldType().baseType_;
		if (nFiledType != 2) {
			throw new PackException(5,
					"PACK_TYPEMATCH_ERROR");
		}
		extraFlag_ = packdata.unpackByte();
		nFiledType = packdata.unpackFieldType().baseType_;
		if (nFiledType != 64) {
			throw new PackException(5,
					"PACK_TYPEMATCH_ERROR");
		}
		version_ = packdata.unpackString();
		nFiledType = packdata.unpackFieldType().baseType_;
		if (nFiledType != 64) {
			throw new PackException(5,
					"PACK_TYPEMATCH_ERROR");
		}
		remark_ = packdata.unpackString();
		// Counting on from the six known fields, peekField is called once for each extra field the
		// sender declared, so a count of 8 gives two calls.
		int i = 6;
		while (i < nNextStartPos) {
			packdata.peekField();
			++i;
		}
	}
}
