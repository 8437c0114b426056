/*
 * Robolectric tests of the AgentDescriber that UserAgentProvider registers. Built in a Firebase
 * ComponentRuntime with two library components, it describes them as name/version tokens joined by
 * spaces, in any order, followed by the entries of the shared AgentStore. The store is
 * process-wide, so the test empties it in finally. A second test pins the version that
 * SdkVersionHelper reports.
 */
package component.internal;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The user agent built from firebase components, and the kotlin version. */
@RunWith(RobolectricTestRunner.class)
public class UserAgentProviderTest {
    @Test
    public void describesRegisteredLibrariesThenStoreEntries() {
        Context ctx = RuntimeEnvironment.getApplication();
        // Runnable::run runs component events on the calling thread, and the empty list means no
        // registrars, so only the components passed here exist. The Context component supplies the
        // package name read by the "ctx" component.
        AgentDescriber d = new ComponentRuntime(Runnable::run, Collections.emptyList(),
                ComponentFactory.libraryComponent("a", "1"),
                ComponentFactory.contextComponent("ctx", c -> c.getPackageName()),
                Component.of(ctx, Context.class), UserAgentProvider.getComponent()).get(AgentDescriber.class);
        Set<String> libs = new HashSet<>(Arrays.asList("a/1", "ctx/com.alsatra.antitheft"));
        // Compared as sets because component order is not fixed. Splitting with limit -1 keeps
        // trailing empty strings, so a stray space would show up as an extra token.
        assertEquals(libs, new HashSet<>(Arrays.asList(d.describe().split(" ", -1))));
        Set<LibraryVersion> store = AgentStore.getInstance().getEntries();
        // Added after the first describe call, which shows that describe reads the store anew on
        // every call.
        store.add(LibraryVersion.create("s", "2"));
        try {
            List<String> tokens = Arrays.asList(d.describe().split(" ", -1));
            // Library tokens come first, in any order, and the store's entries follow.
            assertEquals(libs, new HashSet<>(tokens.subList(0, 2)));
            assertEquals(Collections.singletonList("s/2"), tokens.subList(2, tokens.size()));
        } finally {
            // The store is shared by every test in the process; clearing it keeps later tests from
            // seeing s/2.
            store.clear();
        }
    }

    @Test
    public void sdkVersionIsKotlins() {
        assertEquals("1.9.24", SdkVersionHelper.getVersion());
    }
}
