/*
 * Holds one row's values in public fields. The constructor sets the eight values every row has,
 * and setters fill the boxed optional ones, which stay null until they are set. The extra-column
 * text goes in a fixed array and child rows in a list.
 */
package com.brabeza;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RecordRow {
    public int rowIndex;
    public String key;
    public String note;
    public Date date;
    public Date dateEntered;
    public double amount;
    public String description;
    public int unit;
    public Integer repeatDays;
    public IndexList indexList;
    public Boolean hide;
    public Boolean income;
    public Boolean complete;
    public Integer lineNumber;
    public String comment;
    // Values of the extra columns, in the order of SheetData.extraColumnNames
    public String[] columnValues = new String[30];
    public List<RecordRow> subItems = new ArrayList<RecordRow>();

    public RecordRow(final int rowIndex, final String key, final String note, final Date date,
            final Date dateEntered, final double amount, final String description, final int unit) {
        this.rowIndex = rowIndex;
        this.key = key;
        this.note = note;
        this.date = date;
        this.dateEntered = dateEntered;
        this.amount = amount;
        this.description = description;
        this.unit = unit;
    }

    public void setRepeatDays(final Integer repeatDays) {
        this.repeatDays = repeatDays;
    }

    public void setIndexList(final IndexList indexList) {
        this.indexList = indexList;
    }

    public void setHide(final Boolean hide) {
        this.hide = hide;
    }

    public void setIncome(final Boolean income) {
        this.income = income;
    }

    /**
     * Returns null when setIncome was never called, so unboxing the result into a boolean would
     * then throw.
     */
    public Boolean getIncome() {
        return income;
    }

    public void setComplete(final Boolean complete) {
        this.complete = complete;
    }

    public void setLineNumber(final Integer lineNumber) {
        this.lineNumber = lineNumber;
    }

    public void setComment(final String comment) {
        this.comment = comment;
    }

    /**
     * The column must lie in 0 to 29 because the array has 30 slots, and any other value throws
     * ArrayIndexOutOfBoundsException; slots never written stay null.
     */
    public void setColumnValue(final int column, final String value) {
        columnValues[column] = value;
    }

    /**
     * Appends with no duplicate or null check, so the same row can be added twice.
     */
    public void addSubItem(final RecordRow subItem) {
        subItems.add(subItem);
    }
}
