/*
 * Holds the permission name string for the JPush message permission.
 */
package com.alvavia.smartgo;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE="com.alvavia.smartgo.permission.JPUSH_MESSAGE";
  }
}
