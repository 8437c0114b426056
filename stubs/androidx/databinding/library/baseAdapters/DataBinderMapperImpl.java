package androidx.databinding.library.baseAdapters;

import androidx.databinding.DataBinderMapper;

/** Stand-in for the data binding base adapters' mapper: depends on no other mapper. */
public class DataBinderMapperImpl extends DataBinderMapper {
}
