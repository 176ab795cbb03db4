/*
 * Callback pair for adding or removing a Fragment, each given its IncreaseFragment.IncreaseType
 * and the container view id.
 */
package com.jalvirix.listener;

import android.support.v4.app.Fragment;

import com.jalvirix.ui.view.IncreaseFragment;

public interface OnFragmentActionListener {
    public void onFragmentAdd(Fragment fragment, IncreaseFragment.IncreaseType type, int containerId);

    public void onFragmentRemove(Fragment fragment, IncreaseFragment.IncreaseType type, int containerId);
}
