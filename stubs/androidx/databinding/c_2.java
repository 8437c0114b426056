package androidx.databinding;

import java.util.Collections;
import java.util.List;

/** Stand-in for the data binding runtime's mapper base. */
public abstract class c_2 {
    /** The mappers this one depends on; none by default. */
    public List<c_2> a() {
        return Collections.emptyList();
    }
}
