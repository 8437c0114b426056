/*
 * Describes every LibraryVersion in the container as space-separated name/version pairs, joined
 * once in the constructor. describe adds AgentStore entries on each call, so later additions to
 * the store appear in the output.
 */
package component.internal;

import java.util.Iterator;
import java.util.Set;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;

public class UserAgentProvider implements AgentDescriber {
  private final String describe;
  private final AgentStore store;

  UserAgentProvider(Set<LibraryVersion> libs, AgentStore store) {
    this.describe = joinEntries(libs);
    this.store = store;
  }

  public static Component<AgentDescriber> getComponent() {
    return Component.builder(AgentDescriber.class)
        .add(Dependency.setOf(LibraryVersion.class))
        .factory(container -> UserAgentProvider.create(container))
        .build();
  }

  private static AgentDescriber create(ComponentContainer container) {
    Set<LibraryVersion> libs = container.setOf(LibraryVersion.class);
    return new UserAgentProvider(libs, AgentStore.getInstance());
  }

  /** Joins the entries as "name/version", separated by spaces. */
  private static String joinEntries(Set<LibraryVersion> set) {
    // For entries a/1 and b/2 this yields "a/1 b/2". Order follows the set's iterator, and an
    // empty set gives "".
    StringBuilder sb = new StringBuilder();
    Iterator<LibraryVersion> iter = set.iterator();
    while (iter.hasNext()) {
      LibraryVersion entry = iter.next();
      sb.append(entry.getName() + '/' + entry.getVersion());
      if (iter.hasNext()) {
        sb.append(' ');
      }
    }
    return sb.toString();
  }

  @Override
  public String describe() {
    // With an empty store, the cached string is returned with no trailing space.
    if (store.getEntries().isEmpty()) {
      return describe;
    }
    return describe + " " + joinEntries(store.getEntries());
  }
}
