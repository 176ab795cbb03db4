/*
 * Holds a count plus parallel name and extra lists. count is private with accessors, while names
 * and extras are public and start as empty ArrayLists. count is stored separately from
 * names.size(), and extras has no accessors.
 */
package com.jalvirix.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ListGroup implements Serializable {
    private int count;
    public List<String> names = new ArrayList<>();
    public List<String> extras = new ArrayList<>();

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public List<String> getNames() {
        return names;
    }

    /**
     * Replaces the list reference outright, so passing null leaves names null.
     */
    public void setNames(List<String> names) {
        this.names = names;
    }

}
