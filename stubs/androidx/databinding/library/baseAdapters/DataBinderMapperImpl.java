package androidx.databinding.library.baseAdapters;

import androidx.databinding.c_2;

/** Stand-in for the data binding base adapters' mapper: depends on no other mapper. */
public class DataBinderMapperImpl extends c_2 {
}
