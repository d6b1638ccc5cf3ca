/*
 * Wraps one int column index in a public, mutable field.
 */
package com.brabeza;

public class ColumnIndex {
    public int index;

    public ColumnIndex(final int index) {
        this.index = index;
    }
}
