package component.internal;

import java.util.Iterator;
import java.util.Set;

import v5.d_2;
import v5.e_2;
import v5.r_2;

/**
 * Describes the libraries registered at build time plus whatever entries the store holds at each
 * call.
 */
public class UserAgentProvider implements AgentDescriber {
  private final String describe;
  private final AgentStore store;

  UserAgentProvider(Set<LibraryVersion> libs, AgentStore store) {
    this.describe = joinEntries(libs);
    this.store = store;
  }

  public static d_2<AgentDescriber> getComponent() {
    return d_2.c(AgentDescriber.class)
        .b(r_2.k(LibraryVersion.class))
        .e(container -> UserAgentProvider.create(container))
        .c();
  }

  private static AgentDescriber create(e_2 container) {
    Set<LibraryVersion> libs = container.b(LibraryVersion.class);
    return new UserAgentProvider(libs, AgentStore.getInstance());
  }

  /** Joins the entries as "name/version", separated by spaces. */
  private static String joinEntries(Set<LibraryVersion> set) {
    StringBuilder sb = new StringBuilder();
    Iterator<LibraryVersion> iter = set.iterator();
    while (iter.hasNext()) {
      LibraryVersion entry = iter.next();
      sb.append(entry.getName() + '/' + entry.getVersion());
      // A space goes only between entries, so {a/1, b/2} gives "a/1 b/2".
      if (iter.hasNext()) {
        sb.append(' ');
      }
    }
    return sb.toString();
  }

  @Override
  public String describe() {
    // The store is read on every call, so later store entries show up; an empty store adds no
    // trailing space.
    if (store.getEntries().isEmpty()) {
      return describe;
    }
    return describe + " " + joinEntries(store.getEntries());
  }
}
