package com.ebay.kernel.text;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * The object to display in tables and lists by the TableDisplay class.
 * The data is arranged in a way that can be easily converted to a string.
 */
public class TableDisplayData
implements Iterable<TableDisplayData.Table> {

	/**
	 * Enumeration of the data types.
	 */
	public enum DataType {
		/**
		 * Only FLOAT and INTEGER are numeric. BigInteger, byte, short, int and long map to
		 * INTEGER, while BigDecimal, float and double map to FLOAT.
		 */
		BOOLEAN("Boolean", false),
		DATE("Date", false),
		FLOAT("Float", true),
		INTEGER("Integer", true),
		NULL("Null", false),
		OBJECT("Object", false),
		STRING("String", false);

		private final String m_description;
		private final boolean m_numeric;

		/**
		 * Constructor
		 * @param description Text description of the data type.
		 * @param numeric True if a numeric data type.
		 */
		private DataType(String description, boolean numeric) {
			m_description = description;
			m_numeric = numeric;
		}

		/**
		 * Returns true if the data value is numeric.
		 * @return True if numeric.
		 */
		public boolean isNumeric() {
			return m_numeric;
		}

		/**
		 * Returns the string description of the data type.
		 * @return Text description of the data type.
		 */
		@Override
		public String toString() {
			return m_description;
		}

	}

	/**
	 * An object encapsulating one column of data.
	 *
	 */
	public static class Column {
		private static final NullValue NULL = new NullValue();

		private final int m_columnNumber;
		/**
		 * Columns start with the shared empty NullValue, so an unset column displays as "" with
		 * type NULL.
		 */
		private Value m_columnValue = NULL;
		private boolean m_filler = false;
		private final Row m_parent;

		/**
		 * Constructor.
		 * @param parent Reference to the object containing the column.
		 * @param number Column number.
		 */
		private Column(Row parent, int number) {
			m_parent = parent;
			m_columnNumber = number;
		}

		/**
		 * Returns column number.
		 * @return Column number.
		 */
		public int getColumnNumber() {
			return m_columnNumber;
		}

		/**
		 * Returns the value of the column as a string.
		 * @return Value of the column as a string.
		 */
		public String getColumnValue() {
			return m_columnValue.toString();
		}

		/**
		 * Returns the value of the column as a string
		 * adjusted to the indicated width.
		 * @param width Field width.
		 * @return Adjusted value of the column as a string.
		 */
		public String getColumnValue(int width) {
			// The width is clamped to 0..255 first. A negative width yields "", and no value is
			// padded past 255 characters even when getColumnWidth reports more. Filler columns
			// repeat their value across the width; all other columns are padded with trailing
			// blanks.
			return
				isFiller()
		    ? repeatValueToWidth(validWidth(width))
		    : padValueToWidth(validWidth(width));
		}

		/**
		 * Returns the length of the column value as a string.
		 * @return Length of the column.
		 */
		public int getColumnWidth() {
			return getColumnValue().length();
		}

		/**
		 * Returns the column data type.
		 * @return Column data type.
		 */
		public DataType getDataType() {
			return m_columnValue.getDataType();
		}

		/**
		 * Returns parent row object.
		 * @return Parent row object.
		 */
		public Row getParent() {
			return m_parent;
		}

		/**
		 * Returns true if the column contains filler
		 * characters such as dotted lines.
		 * @return True if column contains filler.
		 */
		public boolean isFiller() {
			return m_filler;
		}

		/**
		 * Returns true it the column should be right-aligned if possible.
		 * @return True it the column should be right-aligned if possible.
		 */
		public boolean isRightAlignable() {
			return m_columnValue.isRightAlignable();
		}

		/**
		 * Sets the column value.
		 * @param value Column value.
		 * @return Reference to the column object being updated.
		 */
		public Column setValue(boolean value) {
			m_columnValue = ValueFactory.getInstance().forBoolean(value);
			return this;
		}

		/**
		 * Sets the column value.
		 * @param value Column value.
		 * @return Reference to the column object being updated.
		 */
		public Column setValue(byte value) {
			m_columnValue = ValueFactory.getInstance().forByte(value);
			return this;
		}

		/**
		 * Sets the column value.
		 * @param value Column value.
		 * @return Reference to the column object being updated.
		 */
		public Column setValue(Date value) {
			// A Timestamp passed through this overload is shown date-only. Passing it to
			// setValue(Object) gives date and time instead.
			m_columnValue = ValueFactory.getInstance().forDate(value);
			return this;
		}

		/**
		 * Sets the column value.
		 * @param value Column value.
		 * @return Reference to the column object being updated.
		 */
		public Column setValue(double value) {
			m_columnValue = ValueFactory.getInstance().forDouble(value);
			return this;
		}

		/**
		 * Sets the column value.
		 * @param value Column value.
		 * @return Reference to the column object being updated.
		 */
		public Column setValue(double value, int scale) {
			m_columnValue = ValueFactory.getInstance().forDouble(value, scale);
			return this;
		}

		/**
		 * Sets the column value.
		 * @param value Column value.
		 * @return Reference to the column object being updated.
		 */
		public Column setValue(float value) {
			m_columnValue = ValueFactory.getInstance().forFloat(value);
			return this;
		}

		/**
		 * Sets the column value.
		 * @param value Column value.
		 * @return Reference to the column object being updated.
		 */
		public Column setValue(float value, int scale) {
			m_columnValue = ValueFactory.getInstance().forFloat(value, scale);
			return this;
		}

		/**
		 * Sets the column value.
		 * @param value Column value.
		 * @return Reference to the column object being updated.
		 */
		public Column setValue(int value) {
			m_columnValue = ValueFactory.getInstance().forInteger(value);
			return this;
		}

		/**
		 * Sets the column value.
		 * @param value Column value.
		 * @return Reference to the column object being updated.
		 */
		public Column setValue(long value) {
			m_columnValue = ValueFactory.getInstance().forLong(value);
			return this;
		}

		/**
		 * Sets the column value.
		 * @param number Column value.
		 * @return Reference to the column object being updated.
		 */
		public Column setValue(Number number) {
			// A null Number gives an empty value of type NULL.
			m_columnValue = ValueFactory.getInstance().forNumber(number);
			return this;
		}

		/**
		 * Sets the column value.
		 * @param number Column value.
		 * @return Reference to the column object being updated.
		 */
		public Column setValue(Number number, int scale) {
			m_columnValue = ValueFactory.getInstance().forNumber(number, scale);
			return this;
		}

		/**
		 * Sets the column value.
		 * @param object Column value.
		 * @return Reference to the column object being updated.
		 */
		public Column setValue(Object object) {
			// Dispatches on the runtime type, so a boxed Integer ends up as INTEGER, not OBJECT. A
			// null object becomes an empty NULL value.
			m_columnValue = ValueFactory.getInstance().forObject(object);
			return this;
		}

		/**
		 * Sets the column value.
		 * @param value Column value.
		 * @return Reference to the column object being updated.
		 */
		public Column setValue(short value) {
			m_columnValue = ValueFactory.getInstance().forShort(value);
			return this;
		}

		/**
		 * Sets the column value.
		 * @param value Column value.
		 * @return Reference to the column object being updated.
		 */
		public Column setValue(String value) {
			m_columnValue = ValueFactory.getInstance().forString(value);
			return this;
		}

		/**
		 * Sets the column value as a date.
		 * @param value Column value.
		 * @return Reference to the column object being updated.
		 */
		public Column setDateValue(Date value) {
			m_columnValue = ValueFactory.getInstance().forDate(value);
			return this;
		}

		/**
		 * Sets the column value as a date and time.
		 * @param value Column value.
		 * @return Reference to the column object being updated.
		 */
		public Column setDateTimeValue(Date value) {
			m_columnValue = ValueFactory.getInstance().forDateTime(value);
			return this;
		}

		/**
		 * Sets the column value as desired for filling an empty space.
		 * The column is flagged for filling after setting the value.
		 * @param value Column value.
		 * @return Reference to the column object being updated.
		 */
		public Column setFillerValue(String value) {
			setValue(value);
			// The flag is set after the value. setValue never clears it, so the column stays
			// filler even if its value is changed later.
			m_filler = true;
			return this;
		}

		/**
		 * Sets the column value as a time.
		 * @param value Column value.
		 * @return Reference to the column object being updated.
		 */
		public Column setTimeValue(Date value) {
			m_columnValue = ValueFactory.getInstance().forTime(value);
			return this;
		}

		/**
		 * Returns grid value as a string.
		 * @return Grid value as a string.
		 */
		@Override
		public String toString() {
			return getColumnValue();
		}

		private String getColumnValue(String alternate) {
			return isEmpty(getColumnValue()) ? alternate : getColumnValue();
		}

		private boolean isEmpty(String string) {
			return (string == null || string.length() < 1) ? true : false;
		}

		/**
		 * Pads with blanks on the right and then cuts to the width, so a longer value is
		 * truncated. For example, "abcdef" at width 3 gives "abc" and "ab" at width 5 gives "ab
		 * ".
		 */
		private String padValueToWidth(int width) {
			StringBuilder result = new StringBuilder(getColumnValue());
			while (result.length() < width) {
				// Use a block of blanks to avoid repeated calls to StringBuilder.append(char)
				result.append("          ");
			}
			return result.substring(0, width);
		}

		private String repeatValueToWidth(int width) {
			StringBuilder result = new StringBuilder(getColumnValue());
			// Repeats the value until the width is filled. For example, "-" at width 5 gives
			// "-----" and "ab" at width 5 gives "ababa". Appending an empty value would never
			// lengthen the builder and the loop would not end, which is why a blank is used
			// instead.
			while (result.length() < width) {
				// An empty value is repeated as blanks
				result.append(getColumnValue(" "));
			}
			return result.substring(0, width);
		}

		/**
		 * For example, -4 becomes 0 and 300 becomes 255.
		 */
		private int validWidth(int candidate) {
			int result = 0;
			if (candidate < 0) {
				result = 0;
			} else if (candidate > 255) {
				result = 255;
			} else {
				result = candidate;
			}
			return result;
		}

	}

	/**
	 * Base class for value objects.
	 */
	private static abstract class AbstractValue
		implements Value {

		private final DataType m_dataType;
		private Boolean m_numeric;

		/**
		 * Constructor.
		 * @param dataType Column data type.
		 */
		protected AbstractValue(DataType dataType) {
			// A null type is stored as NULL, so getDataType never returns null.
			m_dataType = (dataType == null) ? DataType.NULL : dataType;
		}

		/**
		 * Returns column data type.
		 * @return Column data type.
		 */
		@Override
		public DataType getDataType() {
			return m_dataType;
		}

		/**
		 * Determines and returns whether the column should be right-aligned
		 * if possible.
		 * @return True it the column should be right-aligned if possible.
		 */
		@Override
		public boolean isRightAlignable() {
			// Computed on the first call and cached in m_numeric. Later calls reuse that first
			// answer.
			if (m_numeric == null) {
				m_numeric = hasRightAlignableAttribute();
			}
			return m_numeric;
		}

		/**
		 * Returns the formatted string representation of the data.
		 * A scale may be specified to control the formatting of floating-point
		 * and other numbers in order to keep the decimal points aligned.
		 * @param scale Indicates the number of decimal places to display for numbers.
		 * @return Formatted string representation of the data.
		 */
		@Override
		public String toString(int scale) {
			// Values that are not ScaledValue ignore the requested scale and show their plain
			// text.
			return toString();
		}

		/**
		 * Determines and returns whether the column should be right-aligned
		 * if possible.
		 * @return True it the column should be right-aligned if possible.
		 */
		private boolean hasRightAlignableAttribute() {
			// Numeric data is the first class of right-alignable data.
			boolean result = true;
			// Null, empty, and number-like string data is the second class
			// of right-alignable data.
			if (
				(!getDataType().isNumeric()) &&
				(getDataType() != DataType.NULL) &&
				(!isEmpty(toString())) &&
				(!isParseable(toString()))
			) {
				// Only non-numeric, non-NULL values whose text is non-blank and rejected by
				// Double.parseDouble are left-aligned. For example, "abc" or "true" stays left,
				// while the strings "12.5", "1e3", "NaN" and blank text right-align.
				result = false;
			}
			return result;
		}

		/**
		 * Returns true if the string is null or empty.
		 * @param value String to check for emptiness.
		 * @return True if the string is null or empty.
		 */
		private boolean isEmpty(String value) {
			// Blank text counts as empty here, so "   " is empty. Column.isEmpty, by contrast,
			// only checks the length.
			return (value == null || value.trim().length() == 0) ? true : false;
		}

		/**
		 * Returns true if the string value appears numeric.
		 * @param value String to check for parseability.
		 * @return True if the string value appears numeric.
		 */
		private boolean isParseable(String value) {
			boolean result = false;
			if (!isEmpty(value)) {
				try {
					Double.parseDouble(value);
					result = true;
				} catch (NumberFormatException exception) {
					result = false;
				}
			}
			return result;
		}

	}

	/**
	 * Encapsulates a grid of data to display.
	 */
	public static final class Table
	implements Iterable<Row> {

		private Row m_currentRow = null;
		private final TableDisplayData m_parent;
		private int m_rowNumber = 0;
		private List<Row> m_rows = new ArrayList<Row>();
		private final int m_tableNumber;

		/**
		 * Constructor.
		 * @param parent Reference to the object containing the table.
		 * @param tableNumber Table number to assign.
		 */
		private Table(TableDisplayData parent, int tableNumber) {
			m_parent = parent;
			m_tableNumber = tableNumber;
		}

		/**
		 * Adds a row to the table made up of double line characters.
		 * @return Reference to the table.
		 */
		public Table addDoubleLineRow() {
			return addFillerRow("=");
		}

		/**
		 * Adds a row to the table made up filler characters.
		 * @param headings Filler characters to display in the columns of the row.
		 * @return Reference to the table.
		 */
		public Table addFillerRow(String... headings) {
			// Filler rows are heading rows. They take no data row number, and getColumnDataType
			// reports NULL for each of their columns.
			addHeadingRow().addFillerColumns(headings);
			return this;
		}

		/**
		 * Adds a heading row to the table.
		 * @return Reference to the heading row in the table.
		 */
		public Row addHeadingRow() {
			return addRow(Row.forHeading(this));
		}

		/**
		 * Adds a heading row to the table.
		 * @param headings Data for the columns of the heading row.
		 * @return Reference to the table.
		 */
		public Table addHeadingRow(String... headings) {
			addHeadingRow().addColumns(headings);
			return this;
		}

		/**
		 * Adds a data row to the table.
		 * @return Reference to the row.
		 */
		public Row addRow() {
			return addRow(Row.forData(this, nextRowNumber()));
		}

		/**
		 * Adds a data row to the table.
		 * @param values Data in the columns of the row.
		 * @return Reference to the table.
		 */
		public Table addRow(Object... values) {
			addRow().addColumns(values);
			return this;
		}

		/**
		 * Adds a row to the table made up of single line characters.
		 * @return Reference to the table.
		 */
		public Table addSingleLineRow() {
			return addFillerRow("-");
		}

		/**
		 * Returns the number of columns in the table.
		 * @return Number of columns in the table.
		 */
		public int getColumnCount() {
			// Rows may have different column counts, and the table's count is the largest. For
			// example, rows with 2 and 3 columns give 3.
			int result = 0;
			for (Row row : this) {
				result = Math.max(result, row.getColumnCount());
			}
			return result;
		}

		/**
		 * Returns the number of characters required
		 * to display a particular column in the table.
		 * @param columnNumber Column to calculate the length for.
		 * @return Width of the column in the table.
		 */
		public int getColumnWidth(int columnNumber) {
			// Rows that lack the column count as width 0. Widths are raw text lengths and are not
			// clamped to 255.
			int result = 0;
			for (Row row : this) {
				result = Math.max(result, row.getColumnWidth(columnNumber));
			}
			return result;
		}

		/**
		 * Returns the row currently receiving column data.
		 * @return Row currently receiving column data.
		 */
		public Row getCurrentRow() {
			// Creates a data row when none exists yet, so this never returns null. If a heading
			// row was added last, that heading row is returned.
			if (m_currentRow == null) {
				addRow();
			}
			return m_currentRow;
		}

		/**
		 * Returns the first row in the table.
		 * @return First row in the table.
		 */
		public Row getFirstRow() {
			return getRow(0);
		}

		/**
		 * Returns the last row in the table.
		 * @return Last row in the table.
		 */
		public Row getLastRow() {
			// On an empty table this asks for row -1 and returns null.
			return getRow(getRowCount() - 1);
		}

		/**
		 * Returns the container of the table.
		 * @return Container of the table.
		 */
		public TableDisplayData getParent() {
			return m_parent;
		}

		/**
		 * Returns the specified row in the table.
		 * If the row number is out of range, a null reference is returned.
		 * @param rowNumber Specific row number to return.
		 * @return Specific row in the table.
		 */
		public Row getRow(int rowNumber) {
			Row result = null;
			if (haveRow(rowNumber)) {
				result = m_rows.get(rowNumber);
			}
			return result;
		}

		/**
		 * Returns the number of rows in the table.
		 * @return Number of rows in the table.
		 */
		public int getRowCount() {
			return m_rows.size();
		}

		/**
		 * Returns the number of characters required
		 * to display the widest columns of the table side by side.
		 * @return Row width of the table.
		 */
		public int getRowWidth() {
			// Sums the widest widths with no room for separators. For example, columns 2 and 3
			// characters wide give 5.
			int result = 0;
			for (int columnNumber = 0; columnNumber < getColumnCount(); columnNumber++) {
				result += getColumnWidth(columnNumber);
			}
			return result;
		}

		/**
		 * Returns the table number of this table.
		 * @return Table number of this table.
		 */
		public int getTableNumber() {
			return m_tableNumber;
		}

		/**
		 * Returns an iterator for the table's rows.
		 * @return Iterator for the table's rows.
		 */
		@Override
		public Iterator<Row> iterator() {
			return m_rows.iterator();
		}

		/**
		 * Returns the data grid as a string.
		 * @return Data grid string.
		 */
		@Override
		public String toString() {
			StringBuilder result = new StringBuilder();
			int count = 0;
			for (Row row : this) {
				if (count++ > 0) {
					result.append("\n");
				}
				result.append(row.toString());
			}
			return result.toString();
		}

		/**
		 * Adds a row object to the current row list
		 * for the grid and returns the reference to the row.
		 * @param row Row object to add.
		 * @return Reference to the row (not the list of rows).
		 */
		private Row addRow(Row row) {
			// Any added row, heading rows included, becomes the current row.
			m_currentRow = row;
			m_rows.add(m_currentRow);
			return m_currentRow;
		}

		private boolean haveRow(int rowNumber) {
			return rowNumber >= 0 && rowNumber < m_rows.size() ? true : false;
		}

		private int nextRowNumber() {
			return m_rowNumber++;
		}

	}

	/**
	 * An object encapsulating one row of data.
	 *
	 */
	public static class Row
	implements Iterable<Column> {

		private static Row forData(Table parent, int rowNumber) {
			return new Row(parent, rowNumber);
		}

		/**
		 * Heading rows all get row number 0 and do not advance the table's counter. Data rows are
		 * therefore numbered 0, 1, 2 and so on regardless of heading or filler rows between them,
		 * and the first data row shares number 0 with every heading.
		 */
		private static Row forHeading(Table parent) {
			Row result = forData(parent, 0);
			result.m_isHeading = true;
			return result;
		}

		private List<Column> m_columns = new ArrayList<Column>();
		private boolean m_isHeading = false;
		private final Table m_parent;
		private final int m_rowNumber;

		/**
		 * Constructor.
		 * @param parent Reference to the object containing the row.
		 * @param rowNumber Row number.
		 */
		private Row(Table parent, int rowNumber) {
			m_parent = parent;
			m_rowNumber = rowNumber;
		}

		/**
		 * Adds a new column to the row and returns the new column.
		 * @return Added column.
		 */
		public Column addColumn() {
			return addColumn(newColumn());
		}

		/**
		 * Adds a column value and returns a reference to the row.
		 * @param value Column value.
		 * @return Reference to the row.
		 */
		public Row addColumn(boolean value) {
			addColumn().setValue(value);
			return this;
		}

		/**
		 * Adds a column value and returns a reference to the row.
		 * @param value Column value.
		 * @return Reference to the row.
		 */
		public Row addColumn(byte value) {
			addColumn().setValue(value);
			return this;
		}

		/**
		 * Adds a column value and returns a reference to the row.
		 * @param value Column value.
		 * @return Reference to the row.
		 */
		public Row addColumn(Date value) {
			addColumn().setValue(value);
			return this;
		}

		/**
		 * Adds a column value and returns a reference to the row.
		 * @param value Column value.
		 * @return Reference to the row.
		 */
		public Row addColumn(double value) {
			addColumn().setValue(value);
			return this;
		}

		/**
		 * Adds a column value and returns a reference to the row.
		 * @param value Column value.
		 * @param scale Number of places after the decimal point to use, if numeric.
		 * @return Reference to the row.
		 */
		public Row addColumn(double value, int scale) {
			addColumn().setValue(value, scale);
			return this;
		}

		/**
		 * Adds a column value and returns a reference to the row.
		 * @param value Column value.
		 * @return Reference to the row.
		 */
		public Row addColumn(float value) {
			addColumn().setValue(value);
			return this;
		}

		/**
		 * Adds a column value and returns a reference to the row.
		 * @param value Column value.
		 * @param scale Number of places after the decimal point to use, if numeric.
		 * @return Reference to the row.
		 */
		public Row addColumn(float value, int scale) {
			addColumn().setValue(value, scale);
			return this;
		}

		/**
		 * Adds a column value and returns a reference to the row.
		 * @param value Column value.
		 * @return Reference to the row.
		 */
		public Row addColumn(int value) {
			addColumn().setValue(value);
			return this;
		}

		/**
		 * Adds a column value and returns a reference to the row.
		 * @param value Column value.
		 * @return Reference to the row.
		 */
		public Row addColumn(long value) {
			addColumn().setValue(value);
			return this;
		}

		/**
		 * Adds a column value and returns a reference to the row.
		 * @param value Column value.
		 * @return Reference to the row.
		 */
		public Row addColumn(Number value) {
			addColumn().setValue(value);
			return this;
		}

		/**
		 * Adds a column value and returns a reference to the row.
		 * @param value Column value.
		 * @param scale Number of places after the decimal point to use, if numeric.
		 * @return Reference to the row.
		 */
		public Row addColumn(Number value, int scale) {
			addColumn().setValue(value, scale);
			return this;
		}

		/**
		 * Adds a column value and returns a reference to the row.
		 * @param value Column value.
		 * @return Reference to the row.
		 */
		public Row addColumn(Object value) {
			addColumn().setValue(value);
			return this;
		}

		/**
		 * Adds a column value and returns a reference to the row.
		 * @param value Column value.
		 * @return Reference to the row.
		 */
		public Row addColumn(short value) {
			addColumn().setValue(value);
			return this;
		}

		/**
		 * Adds a column value and returns a reference to the row.
		 * @param value Column value.
		 * @return Reference to the row.
		 */
		public Row addColumn(String value) {
			addColumn().setValue(value);
			return this;
		}

		/**
		 * Adds column values and returns a reference to the row.
		 * @param values Column values.
		 * @return Reference to the row.
		 */
		public Row addColumns(Object... values) {
			// A null array adds nothing. Each element goes through setValue(Object), so its
			// runtime type picks the display value.
			if (values != null) {
				for (Object value : values) {
					addColumn(value);
				}
			}
			return this;
		}

		/**
		 * Adds a date column value and returns a reference to the row.
		 * @param value Column value.
		 * @return Reference to the row.
		 */
		public Row addDateColumn(Date value) {
			addColumn().setDateValue(value);
			return this;
		}

		/**
		 * Adds a date and time column value and returns a reference to the row.
		 * @param value Column value.
		 * @return Reference to the row.
		 */
		public Row addDateTimeColumn(Date value) {
			addColumn().setDateTimeValue(value);
			return this;
		}

		/**
		 * Adds a column value and returns a reference to the row.
		 * The column data is flagged for filling after setting the value.
		 * @param value Column value.
		 * @return Reference to the row.
		 */
		public Row addFillerColumn(String value) {
			addColumn().setFillerValue(value);
			return this;
		}

		/**
		 * Adds the flagged fill column values and
		 * returns a reference to the row.
		 * @param values Column values.
		 * @return Reference to the row.
		 */
		public Row addFillerColumns(String... values) {
			if (values != null) {
				for (String value : values) {
					addFillerColumn(value);
				}
			}
			return this;
		}

		/**
		 * Adds a time column value and returns a reference to the row.
		 * @param value Column value.
		 * @return Reference to the row.
		 */
		public Row addTimeColumn(Date value) {
			addColumn().setTimeValue(value);
			return this;
		}

		/**
		 * Returns the specified column in the row.
		 * If the column number is out of range, a null reference is returned.
		 * @param columnNumber Specific column number to return.
		 * @return Specific column in the row.
		 */
		public Column getColumn(int columnNumber) {
			Column result = null;
			if (haveColumn(columnNumber)) {
				result = m_columns.get(columnNumber);
			}
			return result;
		}

		/**
		 * Returns the number of columns in the row.
		 * @return Number of columns in the row.
		 */
		public int getColumnCount() {
			return m_columns.size();
		}

		/**
		 * Returns the column type for the specified column
		 * (or NULL if heading row). If the column number is
		 * out of range, a NULL data type is returned.
		 * @param columnNumber Specific column number to return.
		 * @return Column type for the specific column.
		 */
		public DataType getColumnDataType(int columnNumber) {
			DataType result = DataType.NULL;
			// Heading rows always report NULL here, whatever their column values are.
			if (!isHeadingRow() && haveColumn(columnNumber)) {
				result = getColumn(columnNumber).getDataType();
			}
			return result;
		}

		/**
		 * Returns the number of characters required
		 * to display a particular column in the row.
		 * @param columnNumber Column to calculate the length for.
		 * @return Width of the column in the row.
		 */
		public int getColumnWidth(int columnNumber) {
			int result = 0;
			if (haveColumn(columnNumber)) {
				result = getColumn(columnNumber).getColumnWidth();
			}
			return result;
		}

		/**
		 * Returns the column currently receiving column data.
		 * @return Column currently receiving column data.
		 */
		public Column getCurrentColumn() {
			return getLastColumn();
		}

		/**
		 * Returns the first column in the row.
		 * @return First column in the row.
		 */
		public Column getFirstColumn() {
			return getColumn(0);
		}

		/**
		 * Returns the last column in the row.
		 * @return Last column in the row.
		 */
		public Column getLastColumn() {
			// On a row with no columns this asks for column -1 and returns null, and so does
			// getCurrentColumn.
			return getColumn(getColumnCount() - 1);
		}

		/**
		 * Returns the container of the row.
		 * @return Container of the row.
		 */
		public Table getParent() {
			return m_parent;
		}

		/**
		 * Returns the row number of this row.
		 * @return Row number of this row.
		 */
		public int getRowNumber() {
			return m_rowNumber;
		}

		/**
		 * Returns true if this row is a header row.
		 * @return True if this row is a header row.
		 */
		public boolean isHeadingRow() {
			return m_isHeading;
		}

		/**
		 * Returns an iterator for the row's columns.
		 * @return Iterator for the row's columns.
		 */
		@Override
		public Iterator<Column> iterator() {
			return m_columns.iterator();
		}

		/**
		 * Returns the row's column values as a string.
		 * @return Row's column values as a string.
		 */
		@Override
		public String toString() {
			StringBuilder result = new StringBuilder();
			int count = 0;
			for (Column column : this) {
				// Columns are tab-separated. Only STRING values have tabs removed before they
				// reach this point.
				if (count++ > 0) {
					result.append("\t");
				}
				result.append(column.toString());
			}
			return result.toString();
		}

		/**
		 * Adds a column object to the current column list
		 * for the grid and returns the column.
		 * @param column Column object to add.
		 * @return Column being added.
		 */
		private Column addColumn(Column column) {
			m_columns.add(column);
			return column;
		}

		private boolean haveColumn(int columnNumber) {
			return ((columnNumber >= 0) && (columnNumber < m_columns.size())) ? true : false;
		}

		private Column newColumn() {
			// The column number is the list index at creation, so getColumn(n).getColumnNumber()
			// returns n.
			return new Column(this, getColumnCount());
		}

	}

	/**
	 * An object encapsulating one cell of data.
	 *
	 */
	private static class BigDecimalValue
	extends ScaledValue {

		private final BigDecimal m_value;

		/**
		 * Constructor.
		 * @param value Column value.
		 */
		private BigDecimalValue(BigDecimal value) {
			super(DataType.FLOAT);
			m_value = value;
		}

		/**
		 * Constructor.
		 * @param value Column value.
		 * @param scale Requested scale for displaying numeric data.  If necessary,
		 *              internal values will be rounded tostore data with this scale.
		 */
		private BigDecimalValue(BigDecimal value, int scale) {
			super(DataType.FLOAT, scale);
			m_value = value;
		}

		/**
		 * Returns a string representation of the data.
		 * A scale may be specified to control the formatting of floating-point
		 * and other numbers in order to keep the decimal points aligned.
		 * @param scale Indicates the number of decimal places to display for numbers.
		 * @return Formatted string representation of the data.
		 */
		@Override
		protected String convertToString(int scale) {
			// toPlainString avoids exponent notation, so 1E+3 at scale 2 gives "1000.00".
			return scaledValue(scale).toPlainString();
		}

		/**
		 * Returns the value rounded half up to the given scale.
		 * @param scale Number of decimal places.
		 * @return Rounded value.
		 */
		private BigDecimal scaledValue(int scale) {
			// Rounds half up, unlike the half-even FloatValue formatter. For example, 1234.5 at
			// scale 0 gives "1235", and 1.005 at scale 2 gives "1.01" because a BigDecimal holds
			// the decimal exactly.
			return m_value.setScale(scale, BigDecimal.ROUND_HALF_UP);
		}

	}

	/**
	 * An object encapsulating one cell of data.
	 *
	 */
	private static class BigIntegerValue
	extends AbstractValue {

		private final BigInteger m_value;

		/**
		 * Constructor.
		 * @param value Column value.
		 */
		private BigIntegerValue(BigInteger value) {
			super(DataType.INTEGER);
			m_value = value;
		}

		/**
		 * Returns the column value.
		 * @return Column value.
		 */
		@Override
		public String toString() {
			return convertValueToString();
		}

		/**
		 * Returns the column value as a string.
		 * @return Column value as a string.
		 */
		private String convertValueToString() {
			return m_value.toString();
		}

	}

	/**
	 * An object encapsulating one cell of data.
	 *
	 */
	private static class BooleanValue
	extends AbstractValue {

		private final boolean m_value;

		/**
		 * Constructor.
		 * @param value Column value.
		 */
		private BooleanValue(boolean value) {
			super(DataType.BOOLEAN);
			m_value = value;
		}

		/**
		 * Returns the column value.
		 * @return Column value.
		 */
		@Override
		public String toString() {
			return Boolean.toString(m_value);
		}

	}

	/**
	 * An object encapsulating one cell of data.
	 *
	 */
	private static class DateValue
	extends AbstractValue {

		private static final String DATE_FORMAT = "yyyy-MM-dd";
		private static final String TIME_FORMAT = "HH:mm:ss.SSS";
		private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

		private final String m_format;
		private final Date m_value;

		private static final DateValue forDate(Date date) {
			return new DateValue(date, DATE_FORMAT);
		}

		private static final DateValue forDateTime(Date date) {
			return new DateValue(date, DATE_TIME_FORMAT);
		}

		private static final DateValue forTime(Date date) {
			return new DateValue(date, TIME_FORMAT);
		}

		private DateValue(Date value, String format) {
			super(DataType.DATE);
			m_value = value;
			m_format = format;
		}

		/**
		 * Returns the column value.
		 * @return Column value.
		 */
		@Override
		public String toString() {
			// A null date shows as "" but keeps the DATE type, so it right-aligns as blank text.
			return (m_value == null) ? "" : (m_format == null) ? m_value.toString() : formatted();
		}

		/**
		 * Returns the column value as a string.
	 	 * @return Column value as a string.
		 */
		private String formatted() {
			// A new SimpleDateFormat is created on each call, so no formatter instance is shared
			// between calls. It uses the default time zone. For a Timestamp only milliseconds are
			// shown, and finer nanoseconds are dropped.
			return new SimpleDateFormat(m_format).format(m_value);
		}

	}

	/**
	 * An object encapsulating one cell of data.
	 *
	 */
	private static class FloatValue
	extends ScaledValue {

		private final double m_value;

		/**
		 * Constructor.
		 * @param value Column value.
		 */
		private FloatValue(double value) {
			super(DataType.FLOAT);
			m_value = value;
		}

		/**
		 * Constructor.
		 * @param value Column value.
		 * @param scale Requested scale for displaying numeric data.
		 */
		private FloatValue(double value, int scale) {
			super(DataType.FLOAT, scale);
			m_value = value;
		}

		/**
		 * Returns a string representation of the data.
		 * A scale may be specified to control the formatting of floating-point
		 * and other numbers in order to keep the decimal points aligned.
		 * @param scale Indicates the number of decimal places to display for numbers.
		 * @return Formatted string representation of the data.
		 */
		@Override
		protected String convertToString(int scale) {
			String result = "";
			// NaN and the infinities show as an empty string. The FLOAT type still makes them
			// right-alignable.
			if (valueIsANumber()) {
				result = numberFormatter(scale).format(m_value);
			}
			return result;
		}

		/**
		 * Returns a number formatter showing exactly the given
		 * number of decimal places.
		 * @param scale Indicates the number of decimal places to display for numbers.
		 * @return Number formatter for the scale.
		 */
		private NumberFormat numberFormatter(int scale) {
			// The two setters override the pattern's "0.00" fraction part, so exactly scale
			// decimals are shown. "#0" keeps a leading zero, and the pattern has no grouping
			// separator. DecimalFormat rounds half-even and uses the default locale's decimal
			// separator. For example, 1234.5 at scale 0 gives "1234" and 0.5 at scale 3 gives
			// "0.500".
			NumberFormat result = new DecimalFormat("#0.00");
			result.setMaximumFractionDigits(scale);
			result.setMinimumFractionDigits(scale);
			return result;
		}

		/**
		 * Determines and returns whether the numeric value actually represents a number.
		 * @return True if the numeric value actually represents a number.
		 */
		private boolean valueIsANumber() {
			boolean result = false;
			if (!(Double.isInfinite(m_value) || Double.isNaN(m_value))) {
				result = true;
			}
			return result;
		}

	}

	/**
	 * An object encapsulating one cell of data.
	 *
	 */
	private static class IntegerValue
	extends AbstractValue {

		private final long m_value;

		/**
		 * Constructor.
		 * @param value Integer column value.
		 */
		public IntegerValue(long value) {
			super(DataType.INTEGER);
			m_value = value;
		}

		/**
		 * Returns the string value.
		 * @return String value.
		 */
		@Override
		public String toString() {
			return Long.toString(m_value);
		}

	}

	/**
	 * An object encapsulating one cell of data.
	 *
	 */
	private static class NullValue
	extends AbstractValue {

		/**
		 * Constructor.
		 */
		private NullValue() {
			super(DataType.NULL);
		}

    /**
     * Returns the string value.
     * @return String value.
     */
		@Override
		public String toString() {
			return "";
		}

	}

	/**
	 * An object encapsulating one cell of data.
	 *
	 */
	private static class ObjectValue
	extends AbstractValue {

		private final Object m_value;

		/**
		 * Constructor.
		 * @param value Column value.
		 */
		private ObjectValue(Object value) {
			super(DataType.OBJECT);
			m_value = value;
		}

    /**
     * Returns the string value.
     * @return String value.
     */
		@Override
		public String toString() {
			return (m_value == null) ? "" : m_value.toString();
		}

	}

	/**
	 * An object encapsulating one cell of string data.
	 */
	private static class StringValue
	extends AbstractValue {

		private final String m_value;

		/**
		 * Constructor.
		 * @param value String column value.
		 */
		private StringValue(String value) {
			super(DataType.STRING);
			// A null string is stored as "" and is still typed STRING. Empty text counts as
			// right-alignable.
			m_value = sanitize(notNull(value));
		}

    /**
     * Returns the string value.
     * @return String value.
     */
		@Override
		public String toString() {
			return m_value;
		}

    /**
     * Returns true if the character is allowed to appear in a simple
     * curses-based output stream.
     * @param c Possible character to output.
     * @return True if the character is allowed to appear in a simple
     *         curses-based output stream.
     */
		private boolean isAllowablCharacter(char c) {
			if ((c != ' ') && Character.isWhitespace(c)) {
				return false;
			} else {
				return true;
			}
		}

    /**
     * Returns a non-null string, replacing a null one with an empty string.
     * @param value Possibly null string.
     * @return Non-null string.
     */
		private String notNull(String value) {
			return (value == null) ? "" : value;
		}

    /**
     * Returns a string that has whitespace characters other than a simple
     * space removed to avoid confusing or corrupting a curses-based
     * output stream.
     * @param value String to sanitize.
     */
		private String sanitize(String value) {
			// Drops every character that Character.isWhitespace accepts except the plain space, so
			// "a\tb\nc" becomes "abc". This keeps a string value from adding the tab and newline
			// separators used by Row and Table toString(). A no-break space is not whitespace to
			// Character.isWhitespace and is kept.
			StringBuilder result = new StringBuilder();
			for (char c : value.toCharArray()) {
				if (isAllowablCharacter(c)) {
					result.append(c);
				}
			}
			return result.toString();
		}

	}

	/**
	 * Abstract class for column values that use a scale attribute
	 * to control the display of numbers.
	 */
	private static abstract class ScaledValue
	extends AbstractValue {

		/**
		 * Used when no scale is given, so 3.14159 shows as "3.14".
		 */
		private static final int DEFAULT_SCALE = 2;
		private static final int MAXIMUM_SCALE = 8;
		private static final int MINIMUM_SCALE = 0;

		private final int m_scale;

		/**
		 * Constructor.
		 * @param dataType Column data type.
		 */
		protected ScaledValue(DataType dataType) {
			this(dataType, DEFAULT_SCALE);
		}

		/**
		 * Constructor.
		 * @param dataType Column data type.
		 * @param scale Requested scale for displaying numeric data.
		 */
		protected ScaledValue(DataType dataType, int scale) {
			super(dataType);
			m_scale = scale;
		}

    /**
     * Returns the string value with the scale specified at construction.
     * @return String value with the scale specified at construction.
     */
		@Override
		public String toString() {
			// The construction scale is clamped here on every call rather than in the constructor,
			// so m_scale may hold an out-of-range number.
			return convertToString(validScale(m_scale));
		}

    /**
     * Returns the string value with the scale specified at construction
     * if not different, or a modified string if the scale is different.
     * @param scale Requested scale for displaying numeric data.
     * @return Formatted string value.
     */
		@Override
		public String toString(int scale) {
			return convertToString(validScale(scale));
		}

    /**
     * Returns a string representation of the numeric value
     * using the scale as instructed.
     * @return String representation of the numeric value using the scale as instructed.
     */
		protected abstract String convertToString(int scale);

    /**
     * Returns a valid scale which will format properly.
     * @param candidate A possibly valid scale.
     * @return A valid scale which will format properly.
     */
		private int validScale(int candidate) {
			// Clamps to 0..8, so 12 becomes 8 and -1 becomes 0. The initial DEFAULT_SCALE is
			// always replaced by one of the branches.
			int result = DEFAULT_SCALE;
			if (candidate < MINIMUM_SCALE) {
				result = MINIMUM_SCALE;
			} else if (candidate > MAXIMUM_SCALE) {
				result = MAXIMUM_SCALE;
			} else {
				result = candidate;
			}
			return result;
		}

	}

	/**
	 * Interface for value objects.
	 */
	private interface Value {

		/**
		 * Returns data type.
		 * @return Data type.
		 */
		DataType getDataType();

		/**
		 * Determines and returns whether the data should be right-aligned
		 * if possible.
		 * @return True it the data should be right-aligned if possible.
		 */
		boolean isRightAlignable();

		/**
		 * Returns the formatted string representation of the data.
		 * @return Formatted string representation of the data.
		 */
		String toString();

		/**
		 * Returns the formatted string representation of the data.
		 * A scale may be specified to control the formatting of floating-point
		 * and other numbers in order to keep the decimal points aligned.
		 * @param scale Indicates the number of decimal places to display for numbers.
		 * @return Formatted string representation of the data.
		 */
		String toString(int scale);

	}

	/**
	 * Factory for constructing value objects using tableized creation.
	 */
	static final class ValueFactory {

		/**
		 * The factory is nested three deep because forObject and forNumber hand each value to
		 * m_nested, and every hand-off uses up one level. A Number given to setValue(Object) goes
		 * from outer.forObject to middle.forNumber to inner.forInteger (or similar). With one
		 * level fewer it would reach a factory whose m_nested is null and come out as an empty
		 * NullValue.
		 */
		private static final ValueFactory m_instance =
			new ValueFactory(new ValueFactory(new ValueFactory()));

    /**
     * Returns the one and only instance of the class.
     * @return One and only instance of the class.
     */
		static ValueFactory getInstance() {
			return m_instance;
		}

		private final ValueFactory m_nested;

    /**
     * Constructor.
     */
    private ValueFactory() {
    	this(null);
    }

    /**
     * Constructor.
     * @param nested Nested factory.
     */
		private ValueFactory(ValueFactory nested) {
			m_nested = nested;
		}

		Value forBigDecimal(BigDecimal value) {
			return new BigDecimalValue(value);
		}

		Value forBigDecimal(BigDecimal value, int scale) {
			return new BigDecimalValue(value, scale);
		}

		Value forBigInteger(BigInteger value) {
			return new BigIntegerValue(value);
		}

		Value forBoolean(boolean value) {
			return new BooleanValue(value);
		}

		/**
		 * The boxed overloads turn null into false or zero, so they show "false" or "0" rather
		 * than the empty text that forNumber gives for null.
		 */
		Value forBoolean(Boolean value) {
			return new BooleanValue((value == null) ? false : value.booleanValue());
		}

		Value forByte(byte value) {
			return new IntegerValue((long)value);
		}

		Value forByte(Byte value) {
			return new IntegerValue((value == null) ? 0 : value.longValue());
		}

		Value forDate(Date value) {
			return DateValue.forDate(value);
		}

		Value forDateTime(Date value) {
			return DateValue.forDateTime(value);
		}

		Value forDouble(double value) {
			return new FloatValue(value);
		}

		Value forDouble(double value, int scale) {
			return new FloatValue(value, scale);
		}

		Value forDouble(Double value) {
			return new FloatValue((value == null) ? 0 : value.doubleValue());
		}

		Value forDouble(Double value, int scale) {
			return new FloatValue((value == null) ? 0 : value.doubleValue(), scale);
		}

		Value forFloat(float value) {
			return new FloatValue((double)value);
		}

		Value forFloat(float value, int scale) {
			return new FloatValue((double)value, scale);
		}

		Value forFloat(Float value) {
			return new FloatValue((value == null) ? 0 : value.doubleValue());
		}

		Value forFloat(Float value, int scale) {
			return new FloatValue((value == null) ? 0 : value.doubleValue(), scale);
		}

		Value forInteger(int value) {
			return new IntegerValue((long)value);
		}

		Value forInteger(Integer value) {
			return new IntegerValue((value == null) ? 0 : value.longValue());
		}

		Value forLong(long value) {
			return new IntegerValue(value);
		}

		Value forLong(Long value) {
			return new IntegerValue((value == null) ? 0 : value.longValue());
		}

		/**
		 * Maps each boxed type to its display value. A null value, or a factory with no nested
		 * factory, gives an empty NullValue. A Number subclass not listed here, such as
		 * AtomicLong, becomes a STRING value built from its toString(). It then right-aligns only
		 * if that text parses as a double.
		 */
		Value forNumber(Number value) {
			Value result = null;
			if (value == null) {
				result = new NullValue();
			} else if (m_nested == null) {
				result = new NullValue();
			} else if (value instanceof BigDecimal) {
				result = m_nested.forBigDecimal((BigDecimal)value);
			} else if (value instanceof BigInteger) {
				result = m_nested.forBigInteger((BigInteger)value);
			} else if (value instanceof Byte) {
				result = m_nested.forByte((Byte)value);
			} else if (value instanceof Double) {
				result = m_nested.forDouble((Double)value);
			} else if (value instanceof Float) {
				result = m_nested.forFloat((Float)value);
			} else if (value instanceof Integer) {
				result = m_nested.forInteger((Integer)value);
			} else if (value instanceof Long) {
				result = m_nested.forLong((Long)value);
			} else if (value instanceof Short) {
				result = m_nested.forShort((Short)value);
			} else {
				result = m_nested.forString(value.toString());
			}
			return result;
		}

		/**
		 * Only BigDecimal, Double and Float keep the scale. Every other Number falls through to
		 * forNumber(value) one level down and shows unscaled.
		 */
		Value forNumber(Number value, int scale) {
			Value result = null;
			if (value == null) {
				result = new NullValue();
			} else if (m_nested == null) {
				result = new NullValue();
			} else if (value instanceof BigDecimal) {
				result = m_nested.forBigDecimal((BigDecimal)value, scale);
			} else if (value instanceof Double) {
				result = m_nested.forDouble((Double)value, scale);
			} else if (value instanceof Float) {
				result = m_nested.forFloat((Float)value, scale);
			} else {
				result = m_nested.forNumber(value);
			}
			return result;
		}

		/**
		 * Timestamp must be tested before Date. Because it is a subclass of Date, it would
		 * otherwise match the Date branch and lose its time of day. A null value gives an empty
		 * NullValue. A type not listed here, or any value at the innermost level, is wrapped as
		 * OBJECT and shown through its own toString().
		 */
		Value forObject(Object value) {
			Value result = null;
			if (value == null) {
				result = new NullValue();
			} else if (m_nested == null) {
				result = new ObjectValue(value);
			} else if (value instanceof Boolean) {
				result = m_nested.forBoolean((Boolean)value);
			} else if (value instanceof Timestamp) { // Timestamp is a subclass of java.util.Date
				result = m_nested.forDateTime((Timestamp)value);
			} else if (value instanceof Date) {
				result = m_nested.forDate((Date)value);
			} else if (value instanceof Number) {
				result = m_nested.forNumber((Number)value);
			} else if (value instanceof String) {
				result = m_nested.forString((String)value);
			} else {
				result = new ObjectValue(value);
			}
			return result;
		}

		Value forShort(short value) {
			return new IntegerValue((long)value);
		}

		Value forShort(Short value) {
			return new IntegerValue((value == null) ? 0 : value.longValue());
		}

		Value forString(String value) {
			return new StringValue(value);
		}

		Value forTime(Date value) {
			return DateValue.forTime(value);
		}

	}

	private Table m_currentTable = null;
	private List<Table> m_tables = new ArrayList<Table>();

	/**
	 * Adds a table object to the current table list
	 * for the object and returns the table.
	 * @return Table object being added.
	 */
	public Table addTable() {
		// The table number is its index in m_tables, and the new table becomes the current one.
		m_currentTable = new Table(this, m_tables.size());
		m_tables.add(m_currentTable);
		return m_currentTable;
	}

	/**
	 * Returns the table currently receiving column data.
	 * @return Table currently receiving column data.
	 */
	public Table getCurrentTable() {
		// Creates the first table on demand, so this never returns null.
		if (m_currentTable == null) {
			addTable();
		}
		return m_currentTable;
	}

	/**
	 * Returns the first table in the object.
	 * @return First table in the object.
	 */
	public Table getFirstTable() {
		return getTable(0);
	}

	/**
	 * Returns the last table in the object.
	 * @return Last table in the object.
	 */
	public Table getLastTable() {
		return getTable(getTableCount() - 1);
	}

	/**
	 * Returns the specified table in the object.
	 * If the table number is out of range, a null reference is returned.
	 * @param tableNumber Specific table number to return.
	 * @return Specific table in the object.
	 */
	public Table getTable(int tableNumber) {
		Table result = null;
		if (haveTable(tableNumber)) {
			result = m_tables.get(tableNumber);
		}
		return result;
	}

	/**
	 * Returns the number of tables in the object.
	 * @return Number of tables in the object.
	 */
	public int getTableCount() {
		return m_tables.size();
	}

	/**
	 * Returns an iterator for the top level object's tables.
	 * @return Iterator for the top level object's tables.
	 */
	@Override
	public Iterator<Table> iterator() {
		return m_tables.iterator();
	}

	/**
	 * Renders the data grid as a string.
	 * @return Data grid string.
	 */
	public String render() {
		return render(new TableDisplay());
	}

	/**
	 * Renders the data grid as a string with
	 * the provided display settings.
	 * @param display Display settings to use.
	 * @return Data grid string.
	 */
	public String render(TableDisplay display) {
		// A null display renders as "".
		String result = "";
		if (display != null) {
			result = display.renderData(this);
		}
		return result;
	}

	/**
	 * Returns the data grid as a string.
	 * @return Data grid string.
	 */
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		int count = 0;
		for (Table table : this) {
			// Tables are joined by a single newline, the same separator used between rows, and
			// nothing is appended after the last one.
			if (count++ > 0) {
				result.append("\n");
			}
			result.append(table.toString());
		}
		return result.toString();
	}

	private boolean haveTable(int tableNumber) {
		return (tableNumber >= 0) && (tableNumber < m_tables.size()) ? true : false;
	}

}
