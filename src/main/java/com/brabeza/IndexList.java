/*
 * Names a list of ColumnIndex objects and adds nothing to ArrayList.
 */
package com.brabeza;

import java.util.ArrayList;

public class IndexList extends ArrayList<ColumnIndex> {
}
