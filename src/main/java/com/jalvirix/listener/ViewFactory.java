/*
 * Factory callback that builds a View from the given LayoutInflater and parent ViewGroup.
 */
package com.jalvirix.listener;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * @Description 工厂视图
 */

public interface ViewFactory {
    View createView(LayoutInflater inflater, ViewGroup container);
}
