/*
 * Reads the first sheet of an HSSF workbook into a SheetData holding records, categories and
 * record-category links. parseFile first maps each header cell to a numeric column kind in
 * data.columnKinds. It then turns each later row into a RecordRow, reading cells according to
 * those kinds, and finally attaches records to parents whose key matches their key up to its last
 * '.'. The helpers isBlankRow and getColumnKind read the shared data field, so they only give
 * meaningful answers after the header row has been mapped.
 */
package com.brabeza;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.TreeMap;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

/**
 * Holds per-parse state in instance fields, so one instance must not run two parseFile calls at
 * once.
 */
public class ExcelParser {
    // Column header names and error messages, stored encoded and decoded at class load.
    private static final String[] labels = decode(new String[]{"",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            ""});
    /**
     * Replaced by a fresh SheetData at the start of each parseFile call and returned at its end;
     * the helpers read its columnKinds map.
     */
    private SheetData data;
    /**
     * Number of extra-column slots handed out to unrecognised headers; it is reset by each parse
     * and bounds the per-row copy into setColumnValue.
     */
    int extraColumns = 0;

    /**
     * XORs every character with a key picked by its position, so applying the same routine again
     * restores the input; the output array has the same length and order as the input.
     */
    private static String[] decode(final String[] encoded) {
        final String[] decoded = new String[encoded.length];

        for (int i = 0; i < encoded.length; i++) {
            final char[] chars = encoded[i].toCharArray();

            for (int pos = 0; pos < chars.length; pos++) {
                int key;
                // Key cycle of length five: positions 0, 1 and 2 use their own keys, while
                // positions 3 and 4 share the default. For example, position 7 gives 7 % 5 = 2, so
                // key 110.
                switch (pos % 5) {
                    case 0:
                        key = 112;
                        break;
                    case 1:
                        key = 53;
                        break;
                    case 2:
                        key = 110;
                        break;
                    default:
                        key = 12;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
            }

            // Interning makes equal decoded labels the same String instance.
            decoded[i] = new String(chars).intern();
        }

        return decoded;
    }

    /**
     * Returns true when the cell's lowercased text equals labels[25], or when reading text throws
     * (as for a numeric cell) and the number is above zero. Text that does not match never falls
     * back to the numeric test, and a cell that can be read neither way gives false.
     */
    private boolean isFlagSet(final HSSFCell cell) {
        boolean flag = false;

        try {
            if (cell.getRichStringCellValue().getString().toLowerCase()
                    .equals(labels[25])) {
                flag = true;
            }
        } catch (Exception e1) {
            try {
                if (cell.getNumericCellValue() > 0) {
                    flag = true;
                }
            } catch (Exception e2) {
                flag = false;
            }
        }

        return flag;
    }

    /**
     * Returns the kind the header row gave this column, or -1 when the column had no header, a
     * blank header, or an unrecognised header with no extra slot left.
     */
    private int getColumnKind(final int col) {
        final Integer val = data.columnKinds.get(col);
        return null == val ? -1 : val.intValue();
    }

    /**
     * Treats a row as blank when the columns of kinds 0, 1, 3, 4 and 6 together hold no text
     * beyond whitespace; category, key, flag and extra columns are ignored here. A null cell adds
     * nothing, because readCellText catches the failure and case 4 swallows it.
     */
    private boolean isBlankRow(final HSSFRow row) {
        // Returns -1 for a row with no cells, so the loop does not run and the row counts as
        // blank.
        int columns = row.getLastCellNum();
        final StringBuffer line = new StringBuffer();

        for (short col = 0; col < columns; col++) {
            final HSSFCell cell = row.getCell(col);

            switch (getColumnKind(col)) {
                case 0:
                    try {
                        line.append(readCellText(cell));
                    } catch (Exception e1) {
                    }
                    break;
                case 1:
                    try {
                        line.append(readCellText(cell));
                    } catch (Exception e1) {
                    }
                    break;
                case 6:
                    try {
                        line.append(readCellText(cell));
                    } catch (Exception e1) {
                    }
                    break;
                case 3:
                    try {
                        line.append(readCellText(cell));
                    } catch (Exception e1) {
                    }
                    break;
                case 4:
                    try {
                        line.append(cell.getRichStringCellValue().getString());
                    } catch (Exception e1) {
                    }
                    break;
            }
        }

        // Trimming the concatenation means cells holding only spaces still count as blank.
        return line.toString().trim().length() > 0 ? false : true;
    }

    /**
     * Prefers the rich-string text. If that throws, it uses the number truncated toward zero (12.7
     * gives "12"), and if both fail it returns "", including for a null cell.
     */
    private String readCellText(final HSSFCell cell) {
        String val = null;

        try {
            val = cell.getRichStringCellValue().getString();
        } catch (Exception e1) {
            try {
                val = Long.toString((long) cell.getNumericCellValue());
            } catch (Exception e2) {
                val = "";
            }
        }

        return val;
    }

    /**
     * True when fileName, cut before its last '.', equals base; for example base "3" matches
     * "3.1", and base "3.1" matches "3.1.2". A name without '.' makes substring throw, and a null
     * base throws too; both are caught and give false.
     */
    private boolean matchesBaseName(final String base, final String fileName) {
        boolean result = false;

        try {
            if (base.equals(fileName.substring(0, fileName.lastIndexOf('.')))) {
                result = true;
            }
        } catch (Exception ex) {
            result = false;
        }

        return result;
    }

    /**
     * Parses the file into a new SheetData. Column kinds come from the first row, and every later
     * non-blank row becomes one RecordRow. Any unreadable date, unit, repeat, comment, key or
     * index cell aborts the whole parse with an ImportException naming the row.
     */
    public SheetData parseFile(final String fileName) throws ImportException {
        data = new SheetData();
        extraColumns = 0;
        HSSFWorkbook wb = null;

        try {
            final POIFSFileSystem fs = new POIFSFileSystem(
                    new FileInputStream(fileName));
            wb = new HSSFWorkbook(fs);
        } catch (IOException e) {
            // Any IOException while opening or reading the workbook, a missing file included, is
            // rethrown with the message labels[24].
            throw new ImportException(e, labels[24]);
        }

        // Only the first sheet is read; any other sheets are ignored.
        HSSFSheet sheet = wb.getSheetAt(0);

        HSSFRow row;
        boolean hide;
        boolean income;
        String note;
        String comment;
        // These per-row values are reset at the top of each iteration, so a column missing from
        // the sheet yields its default (repeatDays 1, amount 0.0, key as the row counter) rather
        // than the previous row's value.
        int repeatDays = 1;
        double amount;
        Date date;
        Date dateEntered;
        String category;
        String description;
        String key;
        int unit;
        int lineNo = 0;
        // Category ids start at 1 and grow by one per new category name in the order names first
        // appear, counted across the whole sheet.
        int catId = 1;
        // Only the header row and rows that reach the end of the loop body raise this count; blank
        // and skipped rows do not. So after a header and one blank row, the next row is reported
        // as row 2 in error messages.
        int rowCount = 0;
        IndexList indexList;
        // Collects every record that has a non-empty key, sorted by key string. A later row with
        // the same key replaces the earlier one here but stays in data.records.
        TreeMap<String, RecordRow> subItems = new TreeMap<String, RecordRow>();

        for (Iterator rowIT = sheet.rowIterator(); rowIT.hasNext(); ) {
            row = (HSSFRow) rowIT.next();

            hide = false;
            income = false;
            repeatDays = 1;
            note = null;
            comment = null;
            amount = 0.0;
            date = null;
            dateEntered = null;
            category = null;
            description = null;
            key = Integer.toString(rowCount);
            unit = 0;
            lineNo = rowCount;
            indexList = null;
            boolean skipRow = false;

            // The first row the iterator returns is taken as the header, whichever sheet row it
            // sits on.
            if (rowCount == 0) {
                // Header row: map each column to the kind of value it holds
                for (int col = 0; col < row.getLastCellNum(); col++) {
                    final HSSFCell cell = row.getCell(col);

                    if (null == cell) {
                        continue;
                    }

                    final String colName = readCellText(cell);

                    // Tests run in this order and the first match wins. Two columns with the same
                    // recognised header both get that kind, and in data rows the rightmost one's
                    // value prevails.
                    if (colName.equals(labels[0])) {
                        data.columnKinds.put(col, 4);
                    } else if (colName.equals(labels[12])) {
                        data.columnKinds.put(col, 3);
                    } else if (colName.equals(labels[8])) {
                        data.columnKinds.put(col, 1);
                    } else if (colName.equals(labels[15])) {
                        data.columnKinds.put(col, 0);
                    } else if (colName.equals(labels[17])) {
                        data.columnKinds.put(col, 2);
                    } else if (colName.equals(labels[10])) {
                        data.columnKinds.put(col, 5);
                    } else if (colName.equals(labels[16])) {
                        data.columnKinds.put(col, 6);
                    } else if (colName.equals(labels[13])) {
                        data.columnKinds.put(col, 7);
                    } else if (colName.equals(labels[2])) {
                        data.columnKinds.put(col, 8);
                    } else if (colName.equals(labels[4])) {
                        data.columnKinds.put(col, 9);
                    } else if (colName.equals(labels[11])) {
                        data.columnKinds.put(col, 10);
                    } else if (colName.equals(labels[7])) {
                        data.columnKinds.put(col, 11);
                    } else if (colName.equals(labels[1])) {
                        data.columnKinds.put(col, 12);
                    } else if (colName.equals(labels[6])) {
                        data.columnKinds.put(col, 43);
                    } else if (colName.equals(labels[3])) {
                        data.columnKinds.put(col, 44);
                    } else if (extraColumns < data.extraColumnNames.length) {
                        // Unknown headers become extra columns
                        data.columnKinds.put(col, 13 + extraColumns);
                        data.extraColumnNames[extraColumns] = colName;
                        extraColumns++;
                    }
                }
            } else {
                // Requires SheetData.defaultColumnValues to hold at least 30 entries, or the copy
                // throws; slots whose cell is missing keep these defaults.
                final String[] columnValues = new String[30];
                System.arraycopy(SheetData.defaultColumnValues, 0, columnValues, 0, columnValues.length);
                boolean complete = false;

                if (isBlankRow(row)) {
                    continue;
                }

                // Cells are read left to right, so when two columns share a kind the later column
                // overwrites the earlier value.
                for (short col = 0; col < row.getLastCellNum(); col++) {
                    final HSSFCell cell = row.getCell(col);
                    final int kind = getColumnKind(col);

                    if (kind == -1 || null == cell) {
                        continue;
                    }

                    switch (kind) {
                        case 11:
                            try {
                                // The line number is truncated toward zero. A cell that cannot be
                                // read as a number sets skipRow, and the inner break only leaves
                                // the switch.
                                lineNo = (int) cell.getNumericCellValue();
                            } catch (Exception e) {
                                skipRow = true;
                                break;
                            }
                            break;
                        case 1:
                            try {
                                dateEntered = cell.getDateCellValue();
                            } catch (Exception e) {
                                // Messages number rows as rowCount + 1, counting from the header
                                // as row 1.
                                throw new ImportException(e, labels[19]
                                        + Integer.toString(rowCount + 1)
                                        + labels[18]);
                            }
                            break;
                        case 12:
                            try {
                                comment = cell.getRichStringCellValue()
                                        .getString();
                            } catch (Exception e1) {
                                try {
                                    // A numeric comment is rendered by Double.toString, so 5
                                    // becomes "5.0".
                                    comment = Double.toString(cell
                                            .getNumericCellValue());
                                } catch (Exception e2) {
                                    throw new ImportException(
                                            e1,
                                            labels[20]
                                                    + Integer
                                                    .toString(rowCount + 1)
                                                    + labels[18]);
                                }
                            }
                            break;
                        case 4:
                            try {
                                note = cell.getRichStringCellValue()
                                        .getString();
                            } catch (Exception e) {
                                note = "";
                            }
                            break;
                        case 3:
                            try {
                                date = cell.getDateCellValue();
                            } catch (Exception e) {
                                throw new ImportException(e, labels[9]
                                        + Integer.toString(rowCount + 1)
                                        + labels[18]);
                            }
                            break;
                        case 2:
                            try {
                                category = cell.getRichStringCellValue()
                                        .getString();
                            } catch (Exception e) {
                                category = "";
                            }
                            break;
                        case 5:
                            try {
                                description = cell.getRichStringCellValue()
                                        .getString();
                            } catch (Exception e) {
                                description = null;
                            }
                            break;
                        case 6:
                            try {
                                // Stores hundredths as an int rounded to nearest, for example 1.25
                                // becomes 125 and 0.999 becomes 100.
                                unit = (int) Math.round(cell.getNumericCellValue() * 100);
                            } catch (Exception e) {
                                throw new ImportException(e, labels[23]
                                        + Integer.toString(rowCount + 1)
                                        + labels[18]);
                            }
                            break;
                        case 10:
                            hide = isFlagSet(cell);
                            break;
                        case 7:
                            try {
                                // Fractions are dropped, for example 7.9 becomes 7 days.
                                repeatDays = (int) cell
                                        .getNumericCellValue();
                            } catch (Exception e) {
                                throw new ImportException(e, labels[14]
                                        + Integer.toString(rowCount + 1)
                                        + labels[18]);
                            }
                            break;
                        case 0:
                            try {
                                // A non-numeric amount silently becomes 0.0, which later also
                                // forces the income flag on.
                                amount = cell.getNumericCellValue();
                            } catch (Exception e) {
                                amount = 0.0;
                            }
                            break;
                        case 9:
                            String indexText = "";
                            try {
                                indexText = cell
                                        .getRichStringCellValue()
                                        .getString();
                            } catch (Exception e1) {
                                try {
                                    // A numeric cell is turned into text. If that text ends with
                                    // labels[5], its last two characters are dropped before the
                                    // value is split on commas.
                                    indexText = Double.toString(cell
                                            .getNumericCellValue());
                                    if (indexText.endsWith(labels[5])) {
                                        indexText = indexText
                                                .substring(
                                                        0,
                                                        indexText
                                                                .length() - 2);
                                    }
                                } catch (Exception e2) {
                                    indexText = "";
                                }
                            }

                            // Splits on commas and parses each trimmed piece as an int, so "3,
                            // 7,12" gives ColumnIndex 3, 7 and 12 in that order. Any piece that is
                            // not an integer, such as the empty piece after a trailing comma in
                            // "3,", aborts the parse.
                            if (null != indexText
                                    && indexText.trim().length() > 0
                                    && !indexText.equals("")) {
                                int currentChar = 0;
                                int refId = 0;
                                int index = indexText.indexOf(',');

                                indexList = new IndexList();

                                while (index >= 0) {
                                    String refStr = indexText
                                            .substring(currentChar, index);
                                    refStr = refStr.trim();

                                    try {
                                        refId = Integer.parseInt(refStr);
                                    } catch (NumberFormatException nfe) {
                                        throw new ImportException(nfe,
                                                labels[22]
                                                        + Integer
                                                        .toString(rowCount + 1)
                                                        + labels[18]);
                                    }

                                    indexList
                                            .add(new ColumnIndex(refId));
                                    currentChar = index + 1;

                                    index = indexText
                                            .indexOf(',', currentChar);
                                }

                                String refStr = indexText
                                        .substring(currentChar);
                                refStr = refStr.trim();

                                try {
                                    refId = Integer.parseInt(refStr);
                                } catch (NumberFormatException nfe) {
                                    throw new ImportException(nfe,
                                            labels[22]
                                                    + Integer
                                                    .toString(rowCount + 1)
                                                    + labels[18]);
                                }

                                indexList
                                        .add(new ColumnIndex(refId));
                            } else {
                                indexList = null;
                            }
                            break;
                        case 43:
                            income = isFlagSet(cell);
                            break;
                        case 44:
                            complete = isFlagSet(cell);
                            break;
                        case 8:
                            try {
                                // Text is used as-is. A numeric key is turned into text and, when
                                // it ends with labels[5], is cut at its last '.'.
                                key = cell.getRichStringCellValue()
                                        .getString();
                            } catch (Exception e1) {
                                try {
                                    key = Double.toString(cell
                                            .getNumericCellValue());
                                    if (key.endsWith(labels[5])) {
                                        key = key.substring(
                                                0,
                                                key.lastIndexOf('.'));
                                    }
                                } catch (Exception e2) {
                                    // The exception passed on is the failure to read text (e1),
                                    // not the numeric failure.
                                    throw new ImportException(e1,
                                            labels[21]
                                                    + Integer
                                                    .toString(rowCount + 1)
                                                    + labels[18]);
                                }
                            }
                            break;
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                        case 18:
                        case 19:
                        case 20:
                        case 21:
                        case 22:
                        case 23:
                        case 24:
                        case 25:
                        case 26:
                        case 27:
                        case 28:
                        case 29:
                        case 30:
                        case 31:
                        case 32:
                        case 33:
                        case 34:
                        case 35:
                        case 36:
                        case 37:
                        case 38:
                        case 39:
                        case 40:
                        case 41:
                        case 42:
                            columnValues[kind - 13] = readCellText(cell);
                            break;
                    }

                    // An unreadable line number skips the rest of the row
                    if (skipRow) {
                        break;
                    }
                }

                if (skipRow) {
                    continue;
                }

                final RecordRow newItem = new RecordRow(rowCount, key, note, date, dateEntered, amount, description, unit);
                // The object-taking setters receive explicitly boxed values.
                newItem.setRepeatDays(Integer.valueOf(repeatDays));
                if (null != indexList) {
                    newItem.setIndexList(indexList);
                }
                newItem.setHide(Boolean.valueOf(hide));
                newItem.setIncome(Boolean.valueOf(income));
                // An amount of exactly 0.0 forces income to TRUE whatever the income column said;
                // any other amount keeps the flag from that column.
                newItem.setIncome(amount == 0.0 ? Boolean.TRUE : newItem.getIncome());
                newItem.setComplete(Boolean.valueOf(complete));
                newItem.setLineNumber(Integer.valueOf(lineNo));

                // Only keyed records can later be attached as sub-items. Because key defaults to
                // the row counter, a record lacks a key only when its key cell held empty text.
                if (null != key && key.length() > 0) {
                    subItems.put(key, newItem);
                }

                if (null != comment) {
                    newItem.setComment(comment);
                }

                // Copies just the slots given out during the header pass; slot col holds the value
                // of the col-th unrecognised header.
                for (int col = 0; col < extraColumns; col++) {
                    newItem.setColumnValue(col,
                            columnValues[col]);
                }

                // Records are appended in sheet order, before their category links are made.
                data.records.add(newItem);

                if (null != category && category.length() > 0) {
                    int index = category.indexOf(',');
                    Category catObj;
                    // With no comma, or a comma only at position 0, the whole trimmed text is one
                    // category name, so ",a" becomes the single name ",a".
                    if (index <= 0) {
                        category = category.trim();
                        if (category.length() > 0) {
                            // Names are matched exactly after trimming, so "Food" and "food"
                            // become separate categories.
                            if (!data.categoryMap.containsKey(category)) {
                                catObj = new Category(catId++, category.trim());
                                data.categoryMap.put(category, catObj);
                                data.categories.add(catObj);
                            } else {
                                catObj = data.categoryMap.get(category);
                            }

                            final RecordCategoryLink recordCategory = new RecordCategoryLink(
                                    newItem, catObj);
                            data.categoryLinks.add(recordCategory);
                        }
                    } else {
                        int currentChar = 0;

                        // Each comma-separated piece is trimmed and linked in turn, and a repeated
                        // name such as "a, a" links the same category twice.
                        while (index >= 0) {
                            final String catString = category.substring(
                                    currentChar, index).trim();

                            if (!data.categoryMap.containsKey(catString)) {
                                catObj = new Category(catId++, catString);
                                data.categoryMap.put(catString, catObj);
                                data.categories.add(catObj);
                            } else {
                                catObj = data.categoryMap.get(catString);
                            }

                            final RecordCategoryLink recordCategory = new RecordCategoryLink(
                                    newItem, catObj);
                            data.categoryLinks.add(recordCategory);

                            currentChar = index + 1;

                            index = category.indexOf(',', currentChar);
                        }

                        // The text after the last comma is the final piece, handled like the
                        // others.
                        final String catString = category
                                .substring(currentChar).trim();

                        if (!data.categoryMap.containsKey(catString)) {
                            catObj = new Category(catId++, catString);
                            data.categoryMap.put(catString, catObj);
                            data.categories.add(catObj);
                        } else {
                            catObj = data.categoryMap.get(catString);
                        }

                        final RecordCategoryLink recordCategory = new RecordCategoryLink(
                                newItem, catObj);
                        data.categoryLinks.add(recordCategory);
                    }
                }
            }

            rowCount++;
        }

        // Nests records by key: each record gains every keyed record whose key, cut before its
        // last '.', equals its own key. For example "2" gains "2.1" and "2.5", while "2.1.3" goes
        // under "2.1". Sub-items are added in key string order, so "2.10" comes before "2.9", and
        // the pass compares every record with every keyed record.
        for (final RecordRow ri : data.records) {
            for (final String subKey : subItems.keySet()) {
                if (matchesBaseName(ri.key, subKey)) {
                    ri.addSubItem(subItems.get(subKey));
                }
            }
        }

        return data;
    }
}
