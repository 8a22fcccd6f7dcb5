package com.abc.def;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  public static final class permission {
    /**
     * The permission name begins with APPLICATION_ID, so each app ID gets its own permission.
     */
    public static final String TT_PANGOLIN = "com.adriver.cntkdjnew.mi.openadsdk.permission.TT_PANGOLIN";
  }
}
