/*
 * Passes one object from a list to the next screen through the shared application.
 */
package com.appyet.context;

/** What a list hands to the screen it opens: the tapped item, set before that screen starts. */
public class Selection {
    public Object selectedItemHolder;
}
