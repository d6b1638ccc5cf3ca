package com.brabeza;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

// With the hidden header names empty, the "" header is the note column and the others are extra columns.
class ReadersTest {
    @TempDir
    Path dir;
    // One instance of each reader per test, as a caller may read several files with it
    final ExcelParser parser = new ExcelParser();
    final ExcelReader reader = new ExcelReader();

    // Writes the rows to the first sheet of a new .xls or .xlsx; a null leaves its cell out.
    private String write(final String ext, final Object[]... rows) throws IOException {
        final Workbook wb = ext.equals("xls") ? new HSSFWorkbook() : new XSSFWorkbook();
        final Sheet sheet = wb.createSheet();
        for (int r = 0; r < rows.length; r++) {
            final Row row = sheet.createRow(r);
            for (int c = 0; c < rows[r].length; c++) {
                if (rows[r][c] instanceof String) {
                    row.createCell(c).setCellValue((String) rows[r][c]);
                } else if (rows[r][c] instanceof Number) {
                    row.createCell(c).setCellValue(((Number) rows[r][c]).doubleValue());
                }
            }
        }
        final Path file = dir.resolve("sheet." + ext);
        try (OutputStream out = Files.newOutputStream(file)) {
            wb.write(out);
        }
        wb.close();
        return file.toString();
    }

    // Each record as "row key line note extra0 extra1"
    private List<String> read(final String file) throws ImportException {
        final SheetData data = file.endsWith(".xlsx") ? reader.readWorkbook(file) : parser.parseFile(file);
        assertArrayEquals(new String[]{"Name", "Qty", null}, Arrays.copyOf(data.extraColumnNames, 3));
        final List<String> records = new ArrayList<String>();
        for (final RecordRow record : data.records) {
            records.add(record.rowIndex + " " + record.key + " " + record.lineNumber + " " + record.note
                    + " " + record.columnValues[0] + " " + record.columnValues[1]);
        }
        return records;
    }

    @ParameterizedTest
    @ValueSource(strings = {"xls", "xlsx"})
    void readsEveryDataRow(final String ext) throws Exception {
        final String file = write(ext, new Object[]{"Name", "", "Qty"},
                new Object[]{"apple", "first", 2},
                new Object[]{"pear", "second", "many"},
                new Object[]{"plum", "third", 7});

        final List<String> expected = Arrays.asList("1 1 1 first apple 2", "2 2 2 second pear many", "3 3 3 third plum 7");
        assertEquals(expected, read(file));
        // A second file through the same reader maps its extra columns afresh
        assertEquals(expected, read(file));
    }

    // A row is blank unless its note holds text: it is skipped and takes no row index.
    // A row with only its note cell is not blank, however few cells it has.
    @ParameterizedTest
    @ValueSource(strings = {"xls", "xlsx"})
    void skipsBlankRowsAndKeepsSparseOnes(final String ext) throws Exception {
        final String file = write(ext, new Object[]{"Name", "", "Qty"},
                new Object[]{"apple", "first", 2},
                new Object[]{"pear", null, 3},
                new Object[]{null, "only a note"},
                new Object[]{"plum", "third", 7});

        assertEquals(Arrays.asList("1 1 1 first apple 2", "2 2 2 only a note null null", "3 3 3 third plum 7"),
                read(file));
    }

    @Test
    void missingFileIsImportException() {
        final ImportException xls = assertThrows(ImportException.class,
                () -> new ExcelParser().parseFile(dir.resolve("none.xls").toString()));
        final ImportException xlsx = assertThrows(ImportException.class,
                () -> new ExcelReader().readWorkbook(dir.resolve("none.xlsx").toString()));
        assertTrue(xls.getCause() instanceof IOException);
        assertTrue(xlsx.getCause() instanceof IOException);
    }
}
