package component.internal;

import android.content.Context;

import v5.d_2;
import v5.e_2;
import v5.r_2;

public class ComponentFactory {
    /**
     * Registers a fixed name and version as a LibraryVersion component.
     */
    public static d_2<?> libraryComponent(String libName, String version) {
        return d_2.j(
                LibraryVersion.create(libName, version),
                LibraryVersion.class
        );
    }

    /**
     * The version is computed when the component is built, from the Context the container
     * supplies.
     */
    public static d_2<?> contextComponent(final String libName,
                                          final ContextNameProvider<Context> nameProvider) {
        return d_2.k(LibraryVersion.class)
                .b(r_2.i(Context.class))
                .e(c -> buildWithContext(libName, nameProvider, c))
                .c();
    }

    private static LibraryVersion buildWithContext(
            String libName, ContextNameProvider<Context> nameProvider, e_2 container
    ) {
        Context context = container.a(Context.class);
        String version =  nameProvider.provide(context);
        return LibraryVersion.create(libName, version);
    }

    /** Derives a version string from the given value. */
    public interface ContextNameProvider<T> {
        String provide(T context);
    }
}
