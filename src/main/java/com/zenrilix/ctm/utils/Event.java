/*
 * Single-method callback that passes an untyped payload to its listener.
 */
package com.zenrilix.ctm.utils;

public interface Event {
    public void onEvent(Object o);
}
