package com.alvavia.smartgo;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
