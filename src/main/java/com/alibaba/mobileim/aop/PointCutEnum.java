/*
 * Only the chat fragment's pointcut exists, and getName returns the fixed string it was built
 * with.
 */
package com.alibaba.mobileim.aop;

/**
 * The points of the kit where an advice can be bound, each with the name AdviceBinder keys it by.
 */
public enum PointCutEnum {

    CHATTING_FRAGMENT_POINTCUT("ChattingFragmentPointcut");

    private final String name;

    PointCutEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
