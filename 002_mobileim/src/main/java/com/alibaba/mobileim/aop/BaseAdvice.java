package com.alibaba.mobileim.aop;

/**
 * Base of the advice classes that AdviceBinder binds to a pointcut.
 */
public abstract class BaseAdvice {
}
