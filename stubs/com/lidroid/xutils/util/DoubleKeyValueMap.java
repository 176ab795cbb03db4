// Stands in for xUtils' DbUtils (com.lidroid.xutils): a small replacement written from the project's callers.
package com.lidroid.xutils.util;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A map keyed by a pair of keys (base class of the project's DoubleKeyMap).
 */
public class DoubleKeyValueMap<K1, K2, V> {

    private final ConcurrentHashMap<K1, ConcurrentHashMap<K2, V>> k1_k2V_map =
            new ConcurrentHashMap<K1, ConcurrentHashMap<K2, V>>();

    public void put(K1 key1, K2 key2, V value) {
        ConcurrentHashMap<K2, V> k2V = k1_k2V_map.get(key1);
        if (k2V == null) {
            k2V = new ConcurrentHashMap<K2, V>();
            k1_k2V_map.put(key1, k2V);
        }
        k2V.put(key2, value);
    }

    public V get(K1 key1, K2 key2) {
        ConcurrentHashMap<K2, V> k2V = k1_k2V_map.get(key1);
        return k2V == null ? null : k2V.get(key2);
    }
}
