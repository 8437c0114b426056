/*
 * Returns the Kotlin runtime version as text, or null when that runtime is absent.
 */
package component.internal;

public final class SdkVersionHelper {

  public static String getVersion() {
    try {
      return kotlin.KotlinVersion.CURRENT.toString();
    } catch (NoClassDefFoundError e) {
      return null;
    }
  }
}
