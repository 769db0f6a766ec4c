package com.velvotia.weather;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
