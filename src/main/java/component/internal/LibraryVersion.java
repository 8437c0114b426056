/*
 * Immutable value built only through create; equals and hashCode both use name and version, so a
 * HashSet such as AgentStore's keeps one entry per pair.
 */
package component.internal;

/** A library's name and version; two with the same name and version are equal. */
public final class LibraryVersion {
  private final String name;
  private final String version;

  private LibraryVersion(String name, String version) {
    this.name = name;
    this.version = version;
  }

  public static LibraryVersion create(String name, String version) {
    return new LibraryVersion(name, version);
  }

  public String getName() {
    return name;
  }

  public String getVersion() {
    return version;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof LibraryVersion)) {
      return false;
    }
    LibraryVersion other = (LibraryVersion) o;
    // A null name or version, which create does not reject, makes this and hashCode throw
    // NullPointerException.
    return name.equals(other.name) && version.equals(other.version);
  }

  @Override
  public int hashCode() {
    return name.hashCode() * 31 + version.hashCode();
  }
}
