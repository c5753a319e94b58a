/*
 * Public mirror of TcmsEnvType with the same five codes, so YWEnvManager can convert either way;
 * valueOf(int) throws IllegalArgumentException for codes outside 0 to 4.
 */
package com.alibaba.tcms.env;

public enum YWEnvType {
    ONLINE(0),
    TEST(1),
    PRE(2), DAILY(3), SANDBOX(4);

    private final int type;

    YWEnvType(int type) {
        this.type = type;
    }

    public static YWEnvType valueOf(int type) {
        switch (type) {
        case 0:
            return ONLINE;
        case 1:
            return TEST;
        case 2:
            return PRE;
        case 3:
            return DAILY;
        case 4:
            return SANDBOX;
        default:
            throw new IllegalArgumentException("bad YWEnvType type:" + type);
        }
    }

    public int getValue() {
        return this.type;
    }
}
