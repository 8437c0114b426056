/*
 * Eager singleton whose getEntries hands out the set itself, so every caller adds to and reads the
 * same HashSet, and LibraryVersion equality collapses duplicate entries.
 */
package component.internal;

import java.util.HashSet;
import java.util.Set;

/** One shared set of library versions, read by UserAgentProvider at each describe(). */
public class AgentStore {
  private static final AgentStore INSTANCE = new AgentStore();
  private final Set<LibraryVersion> entries = new HashSet<>();

  public static AgentStore getInstance() {
    return INSTANCE;
  }

  public Set<LibraryVersion> getEntries() {
    return entries;
  }
}
