package com.ps.journal.activity;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
