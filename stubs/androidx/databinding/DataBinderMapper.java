package androidx.databinding;

import java.util.Collections;
import java.util.List;

/** Stand-in for the data binding runtime's mapper base. */
public abstract class DataBinderMapper {
    /** The mappers this one depends on; none by default. */
    public List<DataBinderMapper> collectDependencies() {
        return Collections.emptyList();
    }
}
