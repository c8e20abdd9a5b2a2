package org.evvaria.cadassistant;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
