/*
 * Links one RecordRow to one Category through two public, mutable fields.
 */
package com.brabeza;

public class RecordCategoryLink {
    public RecordRow record;
    public Category category;

    public RecordCategoryLink(final RecordRow record, final Category category) {
        this.record = record;
        this.category = category;
    }
}
