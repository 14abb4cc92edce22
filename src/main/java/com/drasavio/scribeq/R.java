package com.drasavio.scribeq;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher = 2131165277;
    public static int ic_widget_signal = 2131165278;
  }

  public static final class xml {
    private xml() {}

    public static int accessibility_service_config = 2131689472;
  }
}
