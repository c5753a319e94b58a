package com.alibaba.openIM;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
