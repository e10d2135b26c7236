package com.seltavex.homework.scannerpad;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_scanner_pad = 0x7f040006;

    private drawable() {}
  }

  public static final class string {
    public static int app_name = 0x7f080000;
    public static int local_network_reason = 0x7f080008;

    private string() {}
  }

  public static final class style {
    public static int Theme_ScannerPad = 0x7f090005;

    private style() {}
  }

  public static final class xml {
    public static int network_security_config = 0x7f0b0000;

    private xml() {}
  }
}
