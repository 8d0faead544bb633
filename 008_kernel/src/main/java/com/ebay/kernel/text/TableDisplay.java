package com.ebay.kernel.text;

import java.util.ArrayList;
import java.util.List;

/**
 * Renders {@link TableDisplayData} as plain text, with the columns of each table lined up.
 * <ul>
 * <li>Each column is as wide as its widest value in the table, and columns are separated by
 * one blank.</li>
 * <li>A column whose data values are all right-alignable (numbers, number-like or empty
 * text) is right-aligned, its headings included; other columns are left-aligned.</li>
 * <li>A filler column (such as the "-" of a single line row) repeats its text across the
 * column; a filler in the last column of a row runs on to the end of the table's line, so
 * a one-column filler row underlines the whole table.</li>
 * <li>Trailing blanks are dropped; rows are separated by a newline and tables by an empty
 * line.</li>
 * </ul>
 * Example:
 * <pre>
 * Name  Count
 * -----------
 * alpha     3
 * beta     12
 * </pre>
 */
public class TableDisplay {

	private static final String COLUMN_SEPARATOR = " ";
	private static final String ROW_SEPARATOR = "\n";

	/**
	 * Renders all tables of the data.
	 * @param data Data to render.
	 * @return The rendered text; "" for null or empty data.
	 */
	public String renderData(TableDisplayData data) {
		StringBuilder result = new StringBuilder();
		if (data == null) {
			return "";
		}
		int count = 0;
		for (TableDisplayData.Table table : data) {
			// Two newlines, so tables are separated by one empty line.
			if (count++ > 0) {
				result.append(ROW_SEPARATOR).append(ROW_SEPARATOR);
			}
			renderTable(result, table);
		}
		return result.toString();
	}

	private void renderTable(StringBuilder result, TableDisplayData.Table table) {
		int columnCount = table.getColumnCount();
		int[] widths = new int[columnCount];
		boolean[] rightAligned = new boolean[columnCount];
		for (int c = 0; c < columnCount; c++) {
			widths[c] = table.getColumnWidth(c);
			rightAligned[c] = isRightAligned(table, c);
		}

		List<String> lines = new ArrayList<String>();
		for (TableDisplayData.Row row : table) {
			lines.add(renderRow(row, widths, rightAligned));
		}
		// No newline follows the last row, so the result never ends with one.
		for (int i = 0; i < lines.size(); i++) {
			if (i > 0) {
				result.append(ROW_SEPARATOR);
			}
			result.append(lines.get(i));
		}
	}

	private String renderRow(TableDisplayData.Row row, int[] widths, boolean[] rightAligned) {
		StringBuilder line = new StringBuilder();
		int rowColumns = row.getColumnCount();
		for (int c = 0; c < rowColumns; c++) {
			TableDisplayData.Column column = row.getColumn(c);
			if (c > 0) {
				line.append(COLUMN_SEPARATOR);
			}
			if (column.isFiller()) {
				int width = widths[c];
				// Worked example: widths 5 and 5 and a one-column filler row give 5 + 1 + 5 = 11
				// characters, the full table width.
				if (c == rowColumns - 1) {
					// the last filler runs on to the end of the table's line
					for (int rest = c + 1; rest < widths.length; rest++) {
						width += COLUMN_SEPARATOR.length() + widths[rest];
					}
				}
				line.append(column.getColumnValue(width));
			} else if (rightAligned[c]) {
				String value = column.getColumnValue();
				// A value longer than the column gets no padding and is not cut, which shifts the
				// columns after it.
				for (int pad = widths[c] - value.length(); pad > 0; pad--) {
					line.append(' ');
				}
				line.append(value);
			} else {
				line.append(column.getColumnValue(widths[c]));
			}
		}
		// Drops padding left by a short last value or empty trailing columns.
		int end = line.length();
		while (end > 0 && line.charAt(end - 1) == ' ') {
			end--;
		}
		line.setLength(end);
		return line.toString();
	}

	/**
	 * A column is right-aligned when it has data (non-heading) values and all of them are
	 * right-alignable.
	 */
	private boolean isRightAligned(TableDisplayData.Table table, int columnNumber) {
		boolean haveData = false;
		for (TableDisplayData.Row row : table) {
			// Heading rows and rows too short to reach this column do not decide alignment. A
			// column with no data values is left-aligned.
			if (row.isHeadingRow() || columnNumber >= row.getColumnCount()) {
				continue;
			}
			TableDisplayData.Column column = row.getColumn(columnNumber);
			if (column.isFiller()) {
				continue;
			}
			if (!column.isRightAlignable()) {
				return false;
			}
			haveData = true;
		}
		return haveData;
	}
}
