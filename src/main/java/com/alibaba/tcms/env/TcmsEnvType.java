/*
 * Lists the environments EnvManager can select, each with a stable integer code; valueOf(int) maps
 * codes 0 to 4 back to constants and throws IllegalArgumentException for any other code.
 */
package com.alibaba.tcms.env;

/**
 * tcms使用的环境类型
 *
 */
public enum TcmsEnvType {
    ONLINE(0),
    TEST(1),
    PRE(2), DAILY(3), SANDBOX(4);

    private final int type;

    TcmsEnvType(int type) {
        this.type = type;
    }

    public static TcmsEnvType valueOf(int type) {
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
            throw new IllegalArgumentException("bad TcmsAllEnvType type:" + type);
        }
    }

    public int getValue() {
        return this.type;
    }
}
