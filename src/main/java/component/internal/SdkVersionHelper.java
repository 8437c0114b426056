package component.internal;

public final class SdkVersionHelper {

  public static String getVersion() {
    // Returns null instead of failing when that class is absent at runtime.
    try {
      return f7.e_2.r.toString();
    } catch (NoClassDefFoundError e) {
      return null;
    }
  }
}
