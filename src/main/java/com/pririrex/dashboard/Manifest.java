/*
 * Holds one permission name as a string constant, nested under a lowercase permission class.
 */
package com.pririrex.dashboard;

public final class Manifest {
  public static final class permission {
    public static final String GI3_E97F0800__FE8AC018_D1FA_4683_98C9_02D777CD118B__INTERNAL_BROADCAST="com.exampledev.pastyicons.GI3_E97F0800__FE8AC018_D1FA_4683_98C9_02D777CD118B__INTERNAL_BROADCAST";
  }
}
