package com.alsatra.antitheft;

import android.util.SparseIntArray;

import androidx.databinding.c_2;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends c_2 {

  static {
    new SparseIntArray(0);
  }

  @Override
  public List<c_2> a() {
    // Sized for the single base adapters mapper, the only one returned.
    ArrayList<c_2> result = new ArrayList<c_2>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }
}
