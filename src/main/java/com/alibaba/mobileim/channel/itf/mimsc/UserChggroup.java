/*
 * Describes a change to a user group: a bit mask saying which changes apply, plus the group id,
 * parent id and group name. packData writes a field count of 4 and then four tag-value pairs.
 * unpackData reads them in the same order, checking each tag and stepping past any extra fields.
 * The class is also Parcelable: writeToParcel writes the same four fields in a fixed order, and
 * CREATOR reads them back in that order.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.mobileim.channel.itf.PackData;
import com.alibaba.mobileim.channel.itf.PackException;

public class UserChggroup implements Parcelable{

    /** 修改组名 */
    public static final int MASK_MODIFY_GROUPNAME = 0x01;
    /** 转移组 */
    public static final int MASK_MOVE_GROUP = 0x02;

    /**
     * 标记位，表示哪些字段被修改了
     */
    private long mask_;

    /**
     * 组Id
     */
    private long groupId_;

    /**
     * 所属的分类Id
     */
    private long parentId_;

    /**
     * 组名
     */
    private String groupName_;

    public UserChggroup() {
    }

    /**
     * 获取更改的标记位， 各个位的意义如下：
     *
     * MASK_MODIFY_GROUPNAME 0x01 //该字段标识是否改组名
     * MASK_MOVE_GROUP 0x02 //该字段标识是否转移组
     */
    public long getMask() {
        return mask_;
    }

    /**
     * 设置更改的标记位， 各个位的意义如下：
     *
     * MASK_MODIFY_GROUPNAME 0x01 //该字段标识是否改组名
     * MASK_MOVE_GROUP 0x02 //该字段标识是否转移组
     *
     * @param mask_ 更改的标记位
     */
    public void setMask(long mask_) {
        this.mask_ = mask_;
    }

    /**
     * 取组Id
     */
    public long getGroupId() {
        return groupId_;
    }

    /**
     * 设置组Id
     */
    public void setGroupId(long groupId_) {
        this.groupId_ = groupId_;
    }

    /**
     * 取所属分类Id
     */
    public long getParentId() {
        return parentId_;
    }

    /**
     * 设置所属分类Id
     */
    public void setParentId(long parentId_) {
        this.parentId_ = parentId_;
    }

    /**
     * 取组名称
     */
    public String getGroupName() {
        return groupName_;
    }

    /**
     * 设置组名称
     */
    public void setGroupName(String groupName_) {
        this.groupName_ = groupName_;
    }

    public int size() {
        // Fixed 33 plus the name length; for example, a name with stringLen 12 gives 45.
        return 33 + PackData.stringLen(groupName_);
    }


    public void packData(PackData packdata) {
        // Field count, matching the four tagged fields that follow.
        packdata.packByte((byte) 4);
        packdata.packByte((byte) 8);
        packdata.packLong(mask_);
        packdata.packByte((byte) 7);
        packdata.packLong(groupId_);
        packdata.packByte((byte) 7);
        packdata.packLong(parentId_);
        packdata.packByte((byte) 64);
        packdata.packString(groupName_);

    }

    public void unpackData(PackData packdata) throws PackException {
        // A count below 4 fails with code 3. A tag that differs from what packData writes fails
        // with code 5.
        byte length = packdata.unpackByte();
        if (length < 4)
            throw new PackException(3, "PACK_LENGTH_ERROR");

        if (packdata.unpackFieldType().baseType_ != 8)
            throw new PackException(5, "PACK_TYPEMATCH_ERROR");
        mask_ = packdata.unpackLong();
        if (packdata.unpackFieldType().baseType_ != 7)
            throw new PackException(5, "PACK_TYPEMATCH_ERROR");
        groupId_ = packdata.unpackLong();
        if (packdata.unpackFieldType().baseType_ != 7)
            throw new PackException(5, "PACK_TYPEMATCH_ERROR");
        parentId_ = packdata.unpackLong();
        if (packdata.unpackFieldType().baseType_ != 64)
            throw new PackException(5, "PACK_TYPEMATCH_ERROR");
        groupName_ = packdata.unpackString();

        // Calls peekField once for each field past the fourth; for example, a count of 6 calls it
        // twice.
        for (int i = 4; i < length; ++i) {
            packdata.peekField();
        }
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order (mask, group id, parent id, name) must match the read order in
        // createFromParcel, or values end up in the wrong fields.
        dest.writeLong(mask_);
        dest.writeLong(groupId_);
        dest.writeLong(parentId_);
        dest.writeString(groupName_);
    }

    public static final Parcelable.Creator<UserChggroup> CREATOR = new
            Parcelable.Creator<UserChggroup>() {
                @Override
                public UserChggroup createFromParcel(Parcel source) {
                    // Assigns the private fields directly on a fresh instance, reading them in
                    // writeToParcel's order.
                    UserChggroup userInfo = new UserChggroup();
                    userInfo.mask_ = source.readLong();
                    userInfo.groupId_ = source.readLong();
                    userInfo.parentId_ = source.readLong();
                    userInfo.groupName_ = source.readString();
                    return userInfo;
                }

                @Override
                public UserChggroup[] newArray(int size) {
                    return new UserChggroup[size];
                }
            };
}
