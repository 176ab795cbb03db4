package com.jalvirix.ui.base;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
    public static Fragment newInstance(int position) {
        return null;
    }
}
