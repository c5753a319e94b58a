/*
 * Holds a user group's id, parent id and name, and converts it to and from a PackData stream as a
 * field count of 3 followed by three tag-value pairs. unpackData checks the count and each tag in
 * the order packData writes them, then steps past any extra fields.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.PackData;
import com.alibaba.mobileim.channel.itf.PackException;

/**
 * 用户分组
 */
public class UserGroup {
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

    public UserGroup() {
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
        // Fixed 24 plus the name length; for example, a name with stringLen 8 gives 32.
        return 24 + PackData.stringLen(groupName_);
    }


    public void packData(PackData packdata) {
        packdata.packByte((byte) 3);
        packdata.packByte((byte) 7);
        packdata.packLong(groupId_);
        packdata.packByte((byte) 7);
        packdata.packLong(parentId_);
        packdata.packByte((byte) 64);
        packdata.packString(groupName_);

    }

    public void unpackData(PackData packdata) throws PackException {
        // A count below 3 fails with code 3, and a wrong tag fails with code 5.
        byte length = packdata.unpackByte();
        if (length < 3)
            throw new PackException(3, "PACK_LENGTH_ERROR");

        if (packdata.unpackFieldType().baseType_ != 7)
            throw new PackException(5, "PACK_TYPEMATCH_ERROR");
        groupId_ = packdata.unpackLong();
        if (packdata.unpackFieldType().baseType_ != 7)
            throw new PackException(5, "PACK_TYPEMATCH_ERROR");
        parentId_ = packdata.unpackLong();
        if (packdata.unpackFieldType().baseType_ != 64)
            throw new PackException(5, "PACK_TYPEMATCH_ERROR");
        groupName_ = packdata.unpackString();

        // Calls peekField once for each field beyond the third; for example, a count of 5 calls it
        // twice.
        for (int i = 3; i < length; ++i) {
            packdata.peekField();
        }
    }
}
