/*
 * Builds Firebase components, each adding one LibraryVersion to the set the container collects
 * under that type. libraryComponent fixes the version up front, while contextComponent works it
 * out from the Context when the container calls the factory.
 */
package component.internal;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;

public class ComponentFactory {
    public static Component<?> libraryComponent(String libName, String version) {
        return Component.intoSet(
                LibraryVersion.create(libName, version),
                LibraryVersion.class
        );
    }

    public static Component<?> contextComponent(final String libName,
                                          final ContextNameProvider<Context> nameProvider) {
        // Declaring Context as a required dependency makes the container supply it to
        // buildWithContext, so the name provider runs only when the component is built.
        return Component.intoSetBuilder(LibraryVersion.class)
                .add(Dependency.required(Context.class))
                .factory(c -> buildWithContext(libName, nameProvider, c))
                .build();
    }

    private static LibraryVersion buildWithContext(
            String libName, ContextNameProvider<Context> nameProvider, ComponentContainer container
    ) {
        Context context = container.get(Context.class);
        String version =  nameProvider.provide(context);
        return LibraryVersion.create(libName, version);
    }

    /** Derives a version string from the given value. */
    public interface ContextNameProvider<T> {
        String provide(T context);
    }
}
