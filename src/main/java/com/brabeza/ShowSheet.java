/*
 * Command-line entry that picks a reader by file suffix and loads a SheetData. It then prints the
 * extra column names and one line per record with its key, line number, note and each extra value.
 * Exit code 2 means a wrong argument count and 1 means a failed import.
 */
package com.brabeza;

// Example: reads the workbook named on the command line and prints what came back.
public class ShowSheet {
    public static void main(final String[] args) {
        if (args.length != 1) {
            System.err.println("usage: ShowSheet WORKBOOK (.xls or .xlsx)");
            System.exit(2);
        }

        final SheetData data;
        try {
            // Only a name ending in .xlsx goes to ExcelReader, and every other name goes to
            // ExcelParser.
            if (args[0].endsWith(".xlsx")) {
                data = new ExcelReader().readWorkbook(args[0]);
            } else {
                data = new ExcelParser().parseFile(args[0]);
            }
        } catch (ImportException e) {
            System.err.println("cannot import " + args[0] + ": " + e.getMessage() + " (" + e.getCause() + ")");
            System.exit(1);
            // Never reached at run time, but the compiler needs it to treat data as assigned after
            // the catch.
            return;
        }

        // The extra column names fill the array from its start
        int extraColumns = 0;
        final StringBuffer names = new StringBuffer("extra columns:");
        // Stops at the first null or at the array's end, so names A, B, null give extraColumns 2.
        while (extraColumns < data.extraColumnNames.length && null != data.extraColumnNames[extraColumns]) {
            names.append(" ").append(data.extraColumnNames[extraColumns++]);
        }
        System.out.println(names);

        for (final RecordRow record : data.records) {
            final StringBuffer line = new StringBuffer();
            line.append("row ").append(record.rowIndex).append(": key=").append(record.key)
                    .append(" line=").append(record.lineNumber).append(" note=").append(record.note);
            for (int col = 0; col < extraColumns; col++) {
                line.append(" ").append(data.extraColumnNames[col]).append("=").append(record.columnValues[col]);
            }
            System.out.println(line);
        }
    }
}
