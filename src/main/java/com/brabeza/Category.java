/*
 * Holds a numeric id and a name in public, mutable fields.
 */
package com.brabeza;

public class Category {
    public int id;
    public String name;

    public Category(final int id, final String name) {
        this.id = id;
        this.name = name;
    }
}
