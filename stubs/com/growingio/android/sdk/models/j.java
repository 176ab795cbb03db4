// Stand-in for the GrowingIO SDK's obfuscated view-node model j, which no registry serves; m.java
// reads these fields.
package com.growingio.android.sdk.models;

public class j {
    /** Path of the node when the event carries its own index. */
    public String i;
    /** Path of the node otherwise. */
    public String j;
    /** Index of the node in its list, -1 when it has none. */
    public int e = -1;
}
