package com.gu123;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
  private R() {}

  public static final class color {
    public static final int gsOppoGray=0x7f050050;
    public static final int gsOppoTransparanet=0x7f050051;

    private color() {}
  }
  public static final class style {
    public static final int Dialog_Fullscreen=0x7f0e01e1;
    public static final int OnePxActivityStyle=0x7f0e01e8;

    private style() {}
  }
}
