/*
 * Loads the first sheet of an .xlsx workbook into a SheetData of records, categories, category
 * links and extra column values. The first row yielded by the sheet's row iterator is a header:
 * each header text picks a column kind in workbookData.columnKinds, and text that matches no known
 * kind takes a free extra-column slot. Each later non-empty row becomes a RecordRow, filled cell
 * by cell according to its column's kind, and its comma-separated category names are turned into
 * shared Category objects plus links. After all rows are read, records whose key minus its last
 * dot-suffix equals another record's key are attached to that record as sub items.
 */
package com.brabeza;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.TreeMap;

import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelReader {

    /**
     * Rebuilt at the start of every readWorkbook call; getColumnType and isEmptyRow read its
     * column map, so they only make sense during or after a read.
     */
    private SheetData workbookData;
    /**
     * Count of extra-column slots used so far, reset per read; it gives the next kind (13 + count)
     * and the slot in extraColumnNames, and it bounds how many column values each record receives.
     */
    int mappedColumns = 0;
    /**
     * Text constants used for header names, flag text, number suffixes and error-message pieces,
     * referenced only by index.
     */
    private static final String[] lookupStrings;

    // the lookup strings are stored XOR-encoded and decoded once when the class loads
    static {
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", ""
        };
        for(int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for(int pos = 0; pos < chars.length; pos++) {
                int key;
                // Each character is XORed with one of five fixed keys chosen by its position
                // modulo 5, so the key sequence repeats every five characters.
                switch(pos % 5) {
                    case 0:
                        key = 116;
                        break;
                    case 1:
                        key = 98;
                        break;
                    case 2:
                        key = 120;
                        break;
                    case 3:
                        key = 7;
                        break;
                    default:
                        key = 11;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
            }
            // intern returns the pooled instance of the decoded text; comparisons elsewhere still
            // use equals.
            encoded[index] = new String(chars).intern();
        }
        lookupStrings = encoded;
    }

    /**
     * Text cells are lowercased and must equal lookupStrings[0] exactly; a text cell that does not
     * match is false without trying a number. A numeric cell counts as true only when it is above
     * zero, so 0 or -1 give false; a null or unreadable cell ends in the inner catch and gives
     * false.
     */
    private boolean isAffirmative(XSSFCell cell) {
        try {
            String s = cell.getRichStringCellValue().getString().toLowerCase();
            if(s.equals(lookupStrings[0])) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e1) {
            try {
                if(cell.getNumericCellValue() > 0) {
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e2) {
                return false;
            }
        }
    }

    /**
     * Columns the header row did not map, or any index past them, return -1, which callers treat
     * as "ignore this column".
     */
    private int getColumnType(int i) {
        Integer integer = workbookData.columnKinds.get(i);
        return integer == null ? -1 : integer.intValue();
    }

    /**
     * Only columns of kinds 0, 1, 3, 6 and 4 add to the test, so a row whose only content is, say,
     * categories or a key still counts as empty and is skipped by readWorkbook. Null cells throw
     * inside the try blocks and add nothing.
     */
    private boolean isEmptyRow(XSSFRow row) {
        boolean flag = false;
        short cellCount = row.getLastCellNum();
        StringBuffer buffer = new StringBuffer();

        for(short i = 0; i < cellCount; i++) {
            XSSFCell cell = row.getCell(i);
            switch(getColumnType(i)) {
                case 0:
                    try {
                        buffer.append(getCellText(cell));
                    } catch (Exception e) {}
                    break;

                case 1:
                    try {
                        buffer.append(getCellText(cell));
                    } catch (Exception e) {}
                    break;

                case 3:
                    try {
                        buffer.append(getCellText(cell));
                    } catch (Exception e) {}
                    break;

                case 6:
                    try {
                        buffer.append(getCellText(cell));
                    } catch (Exception e) {}
                    break;

                case 4:
                    try {
                        buffer.append(cell.getRichStringCellValue().getString());
                    } catch (Exception e) {}
                    break;
                default:
                    break;
            }
        }

        // Whitespace-only text also counts as empty because the buffer is trimmed before its
        // length is checked.
        if(buffer.toString().trim().length() > 0) {
            flag = false;
        } else {
            flag = true;
        }
        return flag;
    }

    /**
     * Text cells give their string; numeric cells are truncated to a whole number, so 3.7 gives
     * "3" and a date cell gives its serial day count. A null cell fails both reads and yields "".
     */
    private String getCellText(XSSFCell cell) {
        String s;
        try {
            s = cell.getRichStringCellValue().getString();
        } catch (Exception e) {
            try {
                s = Long.toString((long)cell.getNumericCellValue());
            } catch (Exception e2) {
                s = "";
            }
        }
        return s;
    }

    /**
     * The parent key is everything before the last dot of the child, so "4.1" matches "4" and
     * "4.1.3" matches "4.1". A child with no dot makes substring throw, and a null primary throws
     * on equals; both give false.
     */
    private boolean isSameBaseName(String primary, String child) {
        try {
            return primary.equals(child.substring(0, child.lastIndexOf('.')));
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Only the first sheet is read. A file that cannot be opened or parsed as a workbook is
     * wrapped in ImportException. Date, unit, repeat, key, index-list and comment cells that
     * cannot be read also abort the whole import with an ImportException.
     */
    public SheetData readWorkbook(String filePath) throws ImportException {
        workbookData = new SheetData();
        // Resetting both fields lets one reader be reused; column kinds and slot counts from an
        // earlier file would otherwise leak into this one.
        mappedColumns = 0;

        XSSFWorkbook book = null;
        // The stream is closed right after the workbook is built, so the parsed book is used
        // without it from here on.
        try (FileInputStream in = new FileInputStream(filePath)) {
            book = new XSSFWorkbook(in);
        } catch (IOException exc) {
            throw new ImportException(exc, lookupStrings[19]);
        }

        XSSFSheet sheet = book.getSheetAt(0);
        // Category ids are given in first-seen order starting at 1 and are shared by all rows of
        // this read.
        int newCategoryId = 1;

        // Row counter: 0 marks the header, and it advances only for rows that are kept, so it is
        // both the record's ordinal and the default key.
        int i = 0;
        // Keyed by record key and sorted as strings; a later row with the same key replaces the
        // earlier one here, though both stay in records.
        TreeMap<String, RecordRow> subItems = new TreeMap<String, RecordRow>();
        for(Iterator iterRows = sheet.rowIterator(); iterRows.hasNext();) {
            XSSFRow row = (XSSFRow)iterRows.next();
            if(i == 0) {
                for(int k = 0; k < row.getLastCellNum(); k++) {
                    XSSFCell cell = row.getCell(k);
                    if(cell != null) {
                        String header = getCellText(cell);
                        // Headers are compared exactly, with no trimming or case folding. If two
                        // columns carry the same header they get the same kind, and in a data row
                        // the rightmost one wins because cells are read left to right.
                        if(header.equals(lookupStrings[15])) {
                            workbookData.columnKinds.put(k, 4);
                        } else {
                            if(header.equals(lookupStrings[24])) {
                                workbookData.columnKinds.put(k, 3);
                            } else {
                                if(header.equals(lookupStrings[4])) {
                                    workbookData.columnKinds.put(k, 1);
                                } else {
                                    if(header.equals(lookupStrings[3])) {
                                        workbookData.columnKinds.put(k, 0);
                                    } else {
                                        if(header.equals(lookupStrings[11])) {
                                            workbookData.columnKinds.put(k, 2);
                                        } else {
                                            if(header.equals(lookupStrings[22])) {
                                                workbookData.columnKinds.put(k, 5);
                                            } else {
                                                if(header.equals(lookupStrings[10])) {
                                                    workbookData.columnKinds.put(k, 6);
                                                } else {
                                                    if(header.equals(lookupStrings[23])) {
                                                        workbookData.columnKinds.put(k, 7);
                                                    } else {
                                                        if(header.equals(lookupStrings[14])) {
                                                            workbookData.columnKinds.put(k, 8);
                                                        } else {
                                                            if(header.equals(lookupStrings[1])) {
                                                                workbookData.columnKinds.put(k, 9);
                                                            } else {
                                                                if(header.equals(lookupStrings[25])) {
                                                                    workbookData.columnKinds.put(k, 10);
                                                                } else {
                                                                    if(header.equals(lookupStrings[20])) {
                                                                        workbookData.columnKinds.put(k, 11);
                                                                    } else {
                                                                        if(header.equals(lookupStrings[21])) {
                                                                            workbookData.columnKinds.put(k, 12);
                                                                        } else {
                                                                            if(header.equals(lookupStrings[17])) {
                                                                                workbookData.columnKinds.put(k, 43);
                                                                            } else {
                                                                                if(header.equals(lookupStrings[2])) {
                                                                                    workbookData.columnKinds.put(k, 44);
                                                                                } else {
                                                                                    // make this column available for data reading
                                                                                    if(mappedColumns < workbookData.extraColumnNames.length) {
                                                                                        // Unknown headers take kinds 13, 14, 15 and so on in
                                                                                        // order; for example, the first unknown header gets
                                                                                        // kind 13 and name slot 0. Once extraColumnNames is
                                                                                        // full, further unknown columns stay unmapped and
                                                                                        // are ignored.
                                                                                        workbookData.columnKinds.put(k, 13 + mappedColumns);
                                                                                        workbookData.extraColumnNames[mappedColumns] = header;
                                                                                        mappedColumns++;
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // Defaults for a row whose sheet lacks the matching column or whose cell is null:
                // amount 0, repeat every 1 day, all flags false.
                String note = null;
                Date date = null;
                Date dateEntered = null;
                double amount = 0.0D;
                String categories = null;
                String description = null;
                int unit = 0;
                int repeatDays = 1;
                String comment = null;
                boolean hide = false;
                boolean income = false;
                boolean complete = false;
                IndexList subIndexes = null;

                String columnValues[] = new String[30];
                // Each row starts from the shared defaults, so an extra column left blank in a row
                // keeps its default value; arraycopy needs defaultColumnValues to hold at least 30
                // entries.
                System.arraycopy(SheetData.defaultColumnValues, 0, columnValues, 0, columnValues.length);

                int lineNum = i;
                String key = Integer.toString(i);

                // empty rows are skipped without advancing the row counter
                if(isEmptyRow(row)) {
                    continue;
                }

                // Set only by an unreadable kind 11 cell; it stops the cell loop at once and drops
                // the row without creating a record.
                boolean skipRow = false;
                for(short j = 0; j < row.getLastCellNum(); j++) {
                    XSSFCell cell = row.getCell(j);
                    int type = getColumnType(j);
                    if(type == -1 || cell == null) {
                        continue;
                    }

                    switch(type) {
                        case 0:
                            try {
                                amount = cell.getNumericCellValue();
                            } catch (Exception e) {
                                amount = 0.0D;
                            }
                            break;

                        case 1:
                            try {
                                dateEntered = cell.getDateCellValue();
                            } catch (Exception e) {
                                // i + 1 matches the spreadsheet's own one-based row number only
                                // while no earlier rows have been skipped.
                                throw new ImportException(e, lookupStrings[16] + Integer.toString(i + 1) + lookupStrings[13]);
                            }
                            break;

                        case 2:
                            try {
                                categories = cell.getRichStringCellValue().getString();
                            } catch (Exception e) {
                                categories = "";
                            }
                            break;

                        case 3:
                            try {
                                date = cell.getDateCellValue();
                            } catch (Exception e) {
                                throw new ImportException(e, lookupStrings[9] + Integer.toString(i + 1) + lookupStrings[13]);
                            }
                            break;

                        case 4:
                            try {
                                note = cell.getRichStringCellValue().getString();
                            } catch (Exception e) {
                                note = "";
                            }
                            break;

                        case 5:
                            try {
                                description = cell.getRichStringCellValue().getString();
                            } catch (Exception e) {
                                description = null;
                            }
                            break;

                        case 6:
                            try {
                                // Stored in hundredths, rounded: a cell of 1.5 gives 150 and 2.345
                                // gives 235.
                                unit = (int)Math.round(cell.getNumericCellValue() * 100D);
                            } catch (Exception e) {
                                throw new ImportException(e, lookupStrings[8] + Integer.toString(i + 1) + lookupStrings[13]);
                            }
                            break;

                        case 7:
                            try {
                                // The cast truncates toward zero, so 7.9 gives 7 days.
                                repeatDays = (int)cell.getNumericCellValue();
                            } catch (Exception e) {
                                throw new ImportException(e, lookupStrings[18] + Integer.toString(i + 1) + lookupStrings[13]);
                            }
                            break;

                        case 8:
                            try {
                                // A text key is used as is. A numeric key is printed as a double
                                // and, when that text ends with lookupStrings[7], cut at its last
                                // dot so a whole-number key does not carry a fractional tail.
                                key = cell.getRichStringCellValue().getString();
                            } catch (Exception exc) {
                                try {
                                    key = Double.toString(cell.getNumericCellValue());
                                    if(key.endsWith(lookupStrings[7])) {
                                        key = key.substring(0, key.lastIndexOf('.'));
                                    }
                                } catch (Exception e) {
                                    throw new ImportException(exc, lookupStrings[12] + Integer.toString(i + 1) + lookupStrings[13]);
                                }
                            }
                            break;

                        case 9: {
                            String indexText = "";
                            try {
                                indexText = cell.getRichStringCellValue().getString();
                            } catch (Exception e) {
                                try {
                                    indexText = Double.toString(cell.getNumericCellValue());
                                    if(indexText.endsWith(lookupStrings[7])) {
                                        // Unlike the key case, this drops exactly the last two
                                        // characters rather than cutting at the last dot.
                                        indexText = indexText.substring(0, indexText.length() - 2);
                                    }
                                } catch (Exception exc) {
                                    // unreadable cell leaves the index list empty
                                }
                            }

                            // A blank or unreadable cell leaves subIndexes null, so the record
                            // keeps whatever index list it already has.
                            if(indexText != null && indexText.trim().length() > 0 && !indexText.equals("")) {
                                subIndexes = new IndexList();
                                int start = 0;
                                int commaPos;
                                int index;
                                // Parses each piece before a comma; "3, 5,7" yields ColumnIndex 3
                                // and 5 here and 7 after the loop. Any piece that is not an
                                // integer, such as an empty one from "3,,5", aborts the import.
                                for(commaPos = indexText.indexOf(','); commaPos >= 0; commaPos = indexText.indexOf(',', start)) {
                                    try {
                                        index = Integer.parseInt(indexText.substring(start, commaPos).trim());
                                    } catch (NumberFormatException ne) {
                                        throw new ImportException(ne, lookupStrings[5] + Integer.toString(i + 1) + lookupStrings[13]);
                                    }
                                    subIndexes.add(new ColumnIndex(index));
                                    start = commaPos + 1;
                                }

                                // The text after the last comma, or the whole text when there is
                                // no comma, is always parsed as the final index.
                                try {
                                    index = Integer.parseInt(indexText.substring(start).trim());
                                } catch (NumberFormatException ne) {
                                    throw new ImportException(ne, lookupStrings[5] + Integer.toString(i + 1) + lookupStrings[13]);
                                }
                                subIndexes.add(new ColumnIndex(index));
                            } else {
                                subIndexes = null;
                            }
                            break;
                        }

                        case 10:
                            hide = isAffirmative(cell);
                            break;

                        case 11:
                            // a line number that cannot be read skips the whole row
                            try {
                                // The cast truncates, so 12.9 gives line number 12.
                                lineNum = (int)cell.getNumericCellValue();
                            } catch (Exception e) {
                                skipRow = true;
                            }
                            break;

                        case 12:
                            try {
                                comment = cell.getRichStringCellValue().getString();
                            } catch (Exception exc) {
                                try {
                                    comment = Double.toString(cell.getNumericCellValue());
                                } catch (Exception e) {
                                    throw new ImportException(exc, lookupStrings[6] + Integer.toString(i + 1) + lookupStrings[13]);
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
                            // Kinds 13 to 42 map to slots 0 to 29, matching the order in which
                            // unknown headers were numbered.
                            columnValues[type - 13] = getCellText(cell);
                            break;

                        case 43:
                            income = isAffirmative(cell);
                            break;

                        case 44:
                            complete = isAffirmative(cell);
                            break;

                        default:
                            break;
                    }
                    // Stops reading cells as soon as a line-number cell fails, so later columns of
                    // that row are never parsed.
                    if(skipRow) {
                        break;
                    }
                }

                // skipped rows do not advance the row counter
                if(skipRow) {
                    continue;
                }

                // The counter i is passed as well as the key; records are added to
                // workbookData.records even when they later become sub items of another record.
                RecordRow recordRow = new RecordRow(i, key, note, date, dateEntered, amount, description, unit);
                // Only non-empty keys can act as sub items; a key cell holding empty text keeps
                // the record but leaves it out of subItems.
                if (null != key && key.length() > 0) {
                    subItems.put(key, recordRow);
                }
                recordRow.setRepeatDays(Integer.valueOf(repeatDays));
                if(subIndexes != null) {
                    recordRow.setIndexList(subIndexes);
                }
                recordRow.setHide(Boolean.valueOf(hide));
                recordRow.setIncome(Boolean.valueOf(income));
                // An amount of exactly zero forces income to TRUE, overriding the kind 43 column.
                recordRow.setIncome((amount == 0.0D ? Boolean.TRUE : recordRow.getIncome()));
                recordRow.setComplete(Boolean.valueOf(complete));
                recordRow.setLineNumber(Integer.valueOf(lineNum));
                if(comment != null) {
                    recordRow.setComment(comment);
                }
                // Only slots that map to a real header are copied, so unused default slots never
                // reach the record.
                for(int k = 0; k < mappedColumns; k++) {
                    recordRow.setColumnValue(k, columnValues[k]);
                }
                workbookData.records.add(recordRow);

                // Names are matched exactly after trimming; a name seen before reuses its
                // Category, and each occurrence adds one link, so a name listed twice in one row
                // links the record twice.
                if(categories != null && categories.length() > 0) {
                    int commaPos = categories.indexOf(',');
                    // When indexOf finds no comma, or only one at position 0, the whole trimmed
                    // text is treated as a single name.
                    if(commaPos <= 0) {
                        categories = categories.trim();
                        if(categories.length() > 0) {
                            Category category = null;
                            if(!workbookData.categoryMap.containsKey(categories)) {
                                Category newCategory = new Category(newCategoryId++, categories.trim());
                                workbookData.categoryMap.put(categories, newCategory);
                                workbookData.categories.add(newCategory);
                                category = workbookData.categoryMap.get(categories);
                            } else {
                                category = workbookData.categoryMap.get(categories);
                            }
                            RecordCategoryLink link = new RecordCategoryLink(recordRow, category);
                            workbookData.categoryLinks.add(link);
                        }
                    } else {
                        int start = 0;
                        // Splits on commas; "Food, Travel,Home" gives "Food" and "Travel" here and
                        // "Home" after the loop, each trimmed.
                        for(; commaPos >= 0; commaPos = categories.indexOf(',', start)) {
                            String categoryName = categories.substring(start, commaPos).trim();
                            Category category = null;
                            if(!workbookData.categoryMap.containsKey(categoryName)) {
                                Category newCategory = new Category(newCategoryId++, categoryName);
                                workbookData.categoryMap.put(categoryName, newCategory);
                                workbookData.categories.add(newCategory);
                                category = workbookData.categoryMap.get(categoryName);
                            } else {
                                category = workbookData.categoryMap.get(categoryName);
                            }
                            RecordCategoryLink link = new RecordCategoryLink(recordRow, category);
                            workbookData.categoryLinks.add(link);
                            start = commaPos + 1;
                        }

                        // Text after the final comma is the last name; it is always looked up or
                        // created, even when it is empty.
                        String lastName = categories.substring(start).trim();
                        Category category = null;
                        if(!workbookData.categoryMap.containsKey(lastName)) {
                            Category newCategory = new Category(newCategoryId++, lastName);
                            workbookData.categoryMap.put(lastName, newCategory);
                            workbookData.categories.add(newCategory);
                            category = workbookData.categoryMap.get(lastName);
                        } else {
                            category = workbookData.categoryMap.get(lastName);
                        }
                        RecordCategoryLink link = new RecordCategoryLink(recordRow, category);
                        workbookData.categoryLinks.add(link);
                    }
                }
            }

            // Reached for the header and every kept row, but not for empty or skipped rows, which
            // leave through continue.
            i++;
        }

        // create sub items, if any
        for(Iterator<RecordRow> recordIterator = workbookData.records.iterator(); recordIterator.hasNext();) {
            // Every record is checked against every key, so cost grows with records times keys;
            // children are added in the TreeMap's string order of their keys.
            RecordRow record = recordIterator.next();
            for (Iterator<String> keyIterator = subItems.keySet().iterator(); keyIterator.hasNext();) {
                String subKey = keyIterator.next();
                if (isSameBaseName(record.key, subKey)) {
                    // A child is linked to each record whose key equals its parent part, so
                    // duplicate parent keys each receive the same child.
                    record.addSubItem(subItems.get(subKey));
                }
            }
        }

        // The returned object is the reader's own field, which the next readWorkbook call replaces
        // with a new one rather than clearing.
        return workbookData;
    }

}
