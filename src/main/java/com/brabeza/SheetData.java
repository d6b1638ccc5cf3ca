package com.brabeza;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SheetData {
    // Values an extra column takes in a row that has no cell for it
    public static final String[] defaultColumnValues = new String[30];

    // Column number to the kind of value it holds; kinds 13 to 42 are the extra columns
    public Map<Integer, Integer> columnKinds = new HashMap<Integer, Integer>();
    public String[] extraColumnNames = new String[30];
    public List<RecordRow> records = new ArrayList<RecordRow>();
    public Map<String, Category> categoryMap = new HashMap<String, Category>();
    public List<Category> categories = new ArrayList<Category>();
    public List<RecordCategoryLink> categoryLinks = new ArrayList<RecordCategoryLink>();
}
