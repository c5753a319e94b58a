/*
 * Describes a group change (an operation type, a list of UserChggroup entries and an int
 * timestamp) and encodes it into or decodes it from a PackData stream. packData writes a field
 * count of 3, then each field's type tag and value. unpackData reads them back in that order and
 * checks each tag. size() gives the encoded length by adding each element's own size() to a fixed
 * 14.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.PackData;
import com.alibaba.mobileim.channel.itf.PackException;

import java.util.ArrayList;

public class NotifyGroupOperate {
	/**
	 * These are values for optype_. That field is a byte, so it is widened before any comparison
	 * with these int constants.
	 */
	public static final int ADD_OPTYPE = 0;
	public static final int CHANGE_OPTYPE = 1;
	public static final int DEL_OPTYPE = 2;
	private byte optype_;
	private ArrayList<UserChggroup> groupInfo_;
	private int timestamp_;

	public byte getOptype() {
		return optype_;
	}

	public void setOptype(byte optype) {
		this.optype_ = optype;
	}

	public ArrayList<UserChggroup> getGroupInfo() {
		return groupInfo_;
	}

	public void setGroupInfo(ArrayList<UserChggroup> groupinfo) {
		this.groupInfo_ = groupinfo;
	}

	public int getTimestamp() {
		return timestamp_;
	}

	public void setTimestamp(int timestamp) {
		this.timestamp_ = timestamp;
	}

	public int size() {
		int nSize = 14;
		if (groupInfo_ != null) {
			int i;
			for (i = 0; i < groupInfo_.size(); ++i) {
				nSize += ((UserChggroup) groupInfo_.get(i)).size();
			}
		}
		return nSize;
	}

	public void packData(PackData packdata) {
		packdata.packByte((byte) 3);
		packdata.packByte((byte) 2);
		packdata.packByte((byte) optype_);
		// Tag 80 and the 9 after it open the list, and the element count comes before the
		// elements. A null list packs as count 0.
		packdata.packByte((byte) 80);
		packdata.packByte((byte) 9);
		if (groupInfo_ == null) {
			packdata.packInt(0);
		} else {
			packdata.packInt(groupInfo_.size());
			int i;
			for (i = 0; i < groupInfo_.size(); ++i) {
				groupInfo_.get(i).packData(packdata);
			}
		}
		packdata.packByte((byte) 6);
		packdata.packInt(timestamp_);
	}

	public void unpackData(PackData packdata) throws PackException {
		int nNextStartPos;
		byte nField_0 = packdata.unpackByte();
		nNextStartPos = nField_0;
		if (nNextStartPos < 3) {
			throw new PackException(3,
					"PACK_LENGTH_ERROR");
		}
		byte nFiledType = packdata.unpackFieldType().baseType_;
		if (nFiledType != 2) {
			throw new PackException(5,
					"PACK_TYPEMATCH_ERROR");
		}
		optype_ = packdata.unpackByte();
		nFiledType = packdata.unpackFieldType().baseType_;
		if (nFiledType != 80) {
			throw new PackException(5,
					"PACK_TYPEMATCH_ERROR");
		}
		int nSize = packdata.unpackInt();
		// An element count above 10485760 is rejected with PACK_LENGTH_ERROR before any list is
		// allocated.
		if (nSize <= 10485760) {
			groupInfo_ = new ArrayList<>(nSize);
			int i = 0;
			while (i < nSize) {
				UserChggroup stUserChggroup = new UserChggroup();
				stUserChggroup.unpackData(packdata);
				groupInfo_.add(stUserChggroup);
				++i;
			}
			nFiledType = packdata.unpackFieldType().baseType_;
			if (nFiledType != 6) {
				throw new PackException(5,
						"PACK_TYPEMATCH_ERROR");
			}
			timestamp_ = packdata.unpackInt();
			// peekField runs once for each field counted beyond the three known ones, so a count
			// of 5 gives two calls.
			int i1 = 3;
			while (i1 < nNextStartPos) {
				packdata.peekField();
				++i1;
			}
		} else {
			throw new PackException(3,
					"PACK_LENGTH_ERROR");
		}
	}
}
