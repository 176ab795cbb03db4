/*
 * Gives the library's DoubleKeyValueMap a local name and adds no members.
 */
package com.jalvirix.common.utils;

import com.lidroid.xutils.util.DoubleKeyValueMap;

public class DoubleKeyMap<K1, K2, V> extends DoubleKeyValueMap<K1, K2, V> {
}
