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
 * The source data for tabular output. This structure is organized as tables, rows and columns:
 * <ul>
 *   <li>Tables are ordered collections of rows, some of which may be column headings</li>
 *   <li>Rows are ordered collections of columns</li>
 *   <li>Columns are individual data elements; values are basic data types such as String, Number, Date and Boolean</li>
 * </ul>
 * Each level keeps a "current" component: the most recently added table, row or column.
 * 
 * @see TableDisplay
 * 
 */
public class TableDisplayData implements Iterable<TableDisplayData.Table> {

    /**
     * Recognized data types.
     */
    public enum DataType {
        BOOLEAN("Boolean", false),
        DATE("Date", false),
        FLOAT("Float", true),
        INTEGER("Integer", true),
        NULL("Null", false),
        OBJECT("Object", false),
        STRING("String", false);

        private final String m_description;
        private final boolean m_numeric;

        DataType(String description, boolean numeric) {
            m_description = description;
            m_numeric = numeric;
        }

        /**
         * Get the data type's right-alignable attribute. 
         * @return <tt>true</tt> if the data type is right alignable, <tt>false</tt> otherwise
         */
        public boolean isNumeric() {
            // The numeric flag drives right alignment. NULL is treated as right-alignable
            // separately, in AbstractValue.
            return m_numeric;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String toString() {
            return m_description;
        }
    }

    /** Current table. */
    private Table m_currentTable = null;

    /** All known tables. */
    private List<Table> m_tables = new ArrayList<Table>();

    /**
     * Constructor.
     */
    public TableDisplayData() {
        super();
    }

    /**
     * Add a table and make it the current table. 
     * @return the added table
     */
    public Table addTable() {
        // the parent is this instance, hence the convenience table methods
        m_currentTable = new Table(this, m_tables.size());
        m_tables.add(m_currentTable);
        return m_currentTable;
    }

    /**
     * Get the current table. If there are no tables this method creates one and then
     * returns the current table, which will be the new table.
     * @return the current table
     */
    public Table getCurrentTable() {
        // With no tables yet, this creates the first table. Repeated calls then return that same
        // table.
        if (m_currentTable == null) {
            addTable();
        }
        return m_currentTable;
    }

    /**
     * Get the first table.
     * @return the first table or <tt>null</tt>
     */
    public Table getFirstTable() {
        return getTable(0);
    }

    /**
     * Get the last table.
     * @return the last table or <tt>null</tt>
     */
    public Table getLastTable() {
        // With no tables this asks for table -1, which haveTable rejects, so the result is null.
        return getTable(getTableCount() - 1);
    }

    /**
     * Get the specified table.
     * @param tableNumber the number of the desired table, which is zero based
     * @return a table or <tt>null</tt>
     */
    public Table getTable(int tableNumber) {
        Table result = null; // assume invalid table number

        if (haveTable(tableNumber)) {
            result = m_tables.get(tableNumber);
        }

        return result;
    }

    /**
     * Get the number of tables.
     * @return the count
     */
    public int getTableCount() {
        return m_tables.size();
    }

    /**
     * Get an iterator over the tables.
     * @return an iterator
     */
    @Override
    public Iterator<Table> iterator() {
        return m_tables.iterator();
    }

    /**
     * Render the display data using a default display.
     * @return the formatted data
     */
    public String render() {
        return render(new TableDisplay());
    }

    /**
     * Render the display data using the specified display.
     * @param display the desired display
     * @return the formatted data, or the empty String if the display is <tt>null</tt>
     */
    public String render(TableDisplay display) {
        // A null display yields "" instead of throwing.
        String result = ""; // assume a null display

        if (display != null) {
            result = display.renderData(this);
        }

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        int count = 0;

        for (Table table : this) {
            // Tables are separated by a single newline, with none before the first or after the
            // last.
            if (count++ > 0) {
                result.append("\n");
            }
            result.append(table.toString());
        }

        return result.toString();
    }

    /**
     * Determine if the designated table exists.
     * @param tableNumber the zero-based table number
     * @return <tt>true</tt> if the table exists, <tt>false</tt> otherwise
     */
    private boolean haveTable(int tableNumber) {
        return tableNumber >= 0 && tableNumber < m_tables.size();
    }

    /**
     * The table representation: the list of defined rows.
     * 
     */
    public static final class Table implements Iterable<Row> {
        // current row
        private Row m_currentRow = null;

        // this table's parent
        private final TableDisplayData m_parent;

        // the next row number
        private int m_rowNumber = 0;

        // all of the rows in this table
        private List<Row> m_rows = new ArrayList<Row>();

        // table's ordinal assigned by parent
        private final int m_tableNumber;

        /**
         * Constructor.
         * @param parent this table's parent
         * @param tableNumber this table's ordinal
         */
        private Table(TableDisplayData parent, int tableNumber) {
            super();

            m_parent = parent;
            m_tableNumber = tableNumber;
        }

        /**
         * Add a row of group-separating double lines, aka "=". These make suitable
         * separators for "outer" groups, such as the boundary between a major section
         * and its contained sub-sections.
         * @return this table for call chaining
         */
        public Table addDoubleLineRow() {
            return addFillerRow("=");
        }

        /**
         * Add a row of filler columns by multiplying the specified values out to the
         * full width of the table. With a single "=" column this method inserts a
         * full-width double line row.
         * @param values the values to fill out the row
         * @return this table for call chaining
         */
        public Table addFillerRow(String... values) {
            // Filler rows are heading rows, so getColumnDataType reports NULL for them and they do
            // not affect data row numbering.
            addHeadingRow().addFillerColumns(values);
            return this;
        }

        /**
         * Add a new heading row. This does <b>NOT</b> add any columns to the heading row
         * but it does make the new row the current row. Columns can be added by retrieving
         * the last row after adding it, Table.getLastRow() or Table.getCurrentRow(), or by
         * calling any of the convenience addColumn(...) methods.
         * @return the new row
         */
        public Row addHeadingRow() {
            // The new row becomes the current row, so later getCurrentRow calls add columns to
            // this heading row.
            return addRow(Row.forHeading(this));
        }

        /**
         * Add a heading row of text columns to the table. This is a convenience method
         * for converting a collection of Strings to heading row columns.
         * @param headings the column headings
         * @return this table for call chaining
         */
        public Table addHeadingRow(String... headings) {
            addHeadingRow().addColumns(headings);
            return this;
        }

        /**
         * Add a new row. This does <b>NOT</b> add any columns to the row but it does make
         * the new row the current row. Columns can be added by retrieving the last row after
         * adding it, Table.getLastRow() or Table.getCurrentRow().
         * @return the new row
         */
        public Row addRow() {
            // The row number is taken only when a data row is added. Heading and filler rows use
            // addHeadingRow and leave the sequence unchanged.
            return addRow(Row.forData(this, nextRowNumber()));
        }

        /**
         * Add a row of data columns to the table. This is a convenience method for converting
         * a collection of Objects to data cells with value appropriately determined from
         * the object's runtime type.
         * @param values the cell values
         * @return this table for call chaining
         */
        public Table addRow(Object... values) {
            addRow().addColumns(values);
            return this;
        }

        /**
         * Add a row of group-separating single lines, aka "-". These make suitable
         * separators for "inner" groups, such as the boundary between sub-sections of
         * a major section.
         * @return this table for call chaining
         */
        public Table addSingleLineRow() {
            return addFillerRow("-");
        }

        /**
         * Get the table's column count.
         * @return the count
         */
        public int getColumnCount() {
            // Rows can be ragged, so the widest row defines the column count. An empty table
            // reports 0.
            int result = 0;

            for (Row row : this) { // O(row count)
                result = Math.max(result, row.getColumnCount());
            }

            return result;
        }

        /**
         * Get the width the column, that is the widest value in the column.
         * @param columnNumber the zero-based column number
         * @return the width
         */
        public int getColumnWidth(int columnNumber) {
            // The width is the longest unpadded value in the column across all rows, including
            // headings and filler text. Rows lacking this column contribute 0.
            int result = 0;

            for (Row row : this) {
                // Filler columns count their raw text, so "=" adds width 1, not the rendered
                // width.
                result = Math.max(result, row.getColumnWidth(columnNumber));
            }
            return result;
        }

        /**
         * Get the current row. If there is no current row this method adds a new row and
         * then returns the current row, which will then be the new row.
         * @return the current row
         */
        public Row getCurrentRow() {
            // With no rows yet, this creates a data row. It consumes data row number 0.
            if (m_currentRow == null) {
                addRow();
            }
            return m_currentRow;
        }

        /**
         * Get the first row.
         * @return the first row or <tt>null</tt>
         */
        public Row getFirstRow() {
            return getRow(0);
        }

        /**
         * Get the last row.
         * @return the last row or <tt>null</tt>
         */
        public Row getLastRow() {
            // With no rows this asks for row -1, which haveRow rejects, so the result is null.
            return getRow(getRowCount() - 1);
        }

        /**
         * Get the table's parent.
         * @return the parent
         */
        public TableDisplayData getParent() {
            return m_parent;
        }

        /**
         * Get the identified row.
         * @param rowNumber the table relative row index, which is zero based
         * @return the indicated row or <tt>null</tt>
         */
        public Row getRow(int rowNumber) {
            Row result = null;
            
            if ( haveRow( rowNumber ) ) {
                result = m_rows.get( rowNumber );
            }

            return result;
        }

        /**
         * Get the number of rows.
         * @return the row count
         */
        public int getRowCount() {
            return m_rows.size();
        }

        /**
         * Get the table's row width.
         * @return the width
         */
        public int getRowWidth() {
            int result = 0;

            // getColumnCount is re-evaluated on every pass and each getColumnWidth scans every
            // row. For example, 100 rows by 5 columns costs about 100 × 5 × 2 row visits, plus the
            // repeated count scans.
            for ( int columnNumber = 0; columnNumber < getColumnCount(); columnNumber++ ) { // O(row count * column count)
                result += getColumnWidth( columnNumber );
            }

            return result;
        }

        /**
         * Get the table's ordinal. This ordinal is assigned by the parent.
         * @return the table number
         */
        public int getTableNumber() {
            return m_tableNumber;
        }

        /**
         * Get an iterator over the table's rows.
         * @return an iterator
         */
        @Override
        public Iterator<Row> iterator() {
            return m_rows.iterator();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String toString() {
            StringBuilder result = new StringBuilder();
            int count = 0;

            for (Row row : this) {
                // Rows are joined with newlines. StringValue strips newlines from cell text, so
                // each row stays on one line.
                if (count++ > 0) {
                    result.append("\n");
                }
                result.append(row.toString());
            }

            return result.toString();
        }

        /**
         * Add the specified row.
         * @param row the new row
         * @return the new row
         */
        private Row addRow(Row row) {
            // The current row is always the most recently added one, whether heading or data.
            m_currentRow = row;
            m_rows.add(m_currentRow);
            return m_currentRow;
        }

        /**
         * Determine if the designated row exists.
         * @param rowNumber the zero-based row number
         * @return <tt>true</tt> if the row exists, <tt>false</tt> otherwise
         */
        private boolean haveRow(int rowNumber) {
            return rowNumber >= 0 && rowNumber < m_rows.size();
        }

        /**
         * Answer the next available data row number. Heading rows do not consume
         * a row number.
         * @return the next row number
         */
        private int nextRowNumber() {
            // Only data rows advance the counter, so data rows are numbered 0, 1, 2 regardless of
            // how many heading or filler rows come between them.
            return m_rowNumber++;
        }
    }

    /**
     * One row of columns, either a data row or a heading row.
     * 
     */
    public static class Row implements Iterable<Column> {
        /**
         * Create a data row.
         * @param parent the row's parent
         * @param rowNumber the row's id
         * @return the new row
         */
        private static Row forData(Table parent, int rowNumber) {
            return new Row(parent, rowNumber);
        }

        /**
         * Create a heading row.
         * @param parent the row's parent
         * @return the new row
         */
        private static Row forHeading(Table parent) {
            // Heading rows are built as data rows with number 0 and then flagged. They do not draw
            // from the table's row counter.
            Row result = forData(parent, 0);

            result.m_isHeading = true;

            return result;
        }

        // list of columns in this row
        private List<Column> m_columns = new ArrayList<Column>();

        // is this row a heading row?
        private boolean m_isHeading = false;

        // the table this row belongs to
        private final Table m_parent;

        // the row's id within the table
        private final int m_rowNumber;

        /**
         * Constructor.
         * @param parent this row's parent table
         * @param rowNumber this row's number
         */
        private Row(Table parent, int rowNumber) {
            super();

            m_parent = parent;
            m_rowNumber = rowNumber;
        }

        /**
         * Add an empty column.
         * @return the new column
         */
        public Column addColumn() {
            return addColumn(newColumn());
        }

        /**
         * Create a Boolean column.
         * @param value the boolean
         * @return this row
         */
        public Row addColumn(boolean value) {
            addColumn().setValue(value);
            return this;
        }

        /**
         * Create a byte column.
         * @param value the byte
         * @return this row
         */
        public Row addColumn(byte value) {
            addColumn().setValue(value);
            return this;
        }

        /**
         * Create a date column.
         * @param value the date
         * @return this row
         */
        public Row addColumn(Date value) {
            addColumn().setValue(value);
            return this;
        }

        /**
         * Create a double column.
         * @param value the double
         * @return this row
         */
        public Row addColumn(double value) {
            addColumn().setValue(value);
            return this;
        }

        /**
         * Create a scaled double column. The scale determines how many places to round to.
         * @param value the double
         * @param scale the scaling factor
         * @return this row
         */
        public Row addColumn(double value, int scale) {
            addColumn().setValue(value, scale);
            return this;
        }

        /**
         * Create a single-precision column.
         * @param value the float
         * @return this row
         */
        public Row addColumn(float value) {
            addColumn().setValue(value);
            return this;
        }

        /**
         * Create a scaled single-precision column. The scale determines how many places to round to.
         * @param value the float
         * @param scale the scaling factor
         * @return this row
         */
        public Row addColumn(float value, int scale) {
            addColumn().setValue(value, scale);
            return this;
        }

        /**
         * Create a integer column.
         * @param value the int
         * @return this row
         */
        public Row addColumn(int value) {
            addColumn().setValue(value);
            return this;
        }

        /**
         * Create a long integer column.
         * @param value the long
         * @return this row
         */
        public Row addColumn(long value) {
            addColumn().setValue(value);
            return this;
        }

        /**
         * Create a number column.
         * @param value the number
         * @return this row
         */
        public Row addColumn(Number value) {
            addColumn().setValue(value);
            return this;
        }

        /**
         * Create a scaled number column. The scale determines how many places to round to.
         * @param value the number
         * @param scale the scaling factor
         * @return this row
         */
        public Row addColumn(Number value, int scale) {
            addColumn().setValue(value, scale);
            return this;
        }

        /**
         * Create a typed column. The column type is determined from the object's runtime type.
         * @param value the value
         * @return this row
         */
        public Row addColumn(Object value) {
            addColumn().setValue(value);
            return this;
        }

        /**
         * Create a short integer column.
         * @param value the short
         * @return this row
         */
        public Row addColumn(short value) {
            addColumn().setValue(value);
            return this;
        }

        /**
         * Create a String column.
         * @param value the String
         * @return this row
         */
        public Row addColumn(String value) {
            addColumn().setValue(value);
            return this;
        }

        /**
         * Add a collection of typed columns.
         * @param values the cell values
         * @return this row
         */
        public Row addColumns(Object... values) {
            // A null array adds nothing. A null element adds an empty column typed NULL.
            if (values != null) {
                for (Object value : values) {
                    // Each element is typed by its runtime class through the factory, so an
                    // Integer becomes INTEGER and a Timestamp a date-time.
                    addColumn(value);
                }
            }

            return this;
        }

        /**
         * Create a date column. This is similar to addColumn(Date) but marks the value
         * as a date-only value.
         * @param value the date
         * @return this row
         */
        public Row addDateColumn(Date value) {
            addColumn().setDateValue(value);
            return this;
        }

        /**
         * Create a date/time column.
         * @param value the date/time
         * @return this row
         */
        public Row addDateTimeColumn(Date value) {
            addColumn().setDateTimeValue(value);
            return this;
        }

        /**
         * Add a filler column. The value of a filler column is multiplied out to the
         * width of the column, used to create filler rows.
         * @param value the filler value
         * @return this row
         */
        public Row addFillerColumn(String value) {
            addColumn().setFillerValue(value);
            return this;
        }

        /**
         * Add a collection of filler columns. This is the multi-column version of addFillerColumn(String).
         * @param values the filler values
         * @return this row
         */
        public Row addFillerColumns(String... values) {
            // A null array adds nothing. A null element becomes an empty filler, which renders as
            // spaces.
            if (values != null) {
                for (String value : values) {
                    addFillerColumn(value);
                }
            }

            return this;
        }

        /**
         * Create a time column. This is similar to addColumn(Date) but marks the value
         * as a time-only value.
         * @param value the date
         * @return this row
         */
        public Row addTimeColumn(Date value) {
            addColumn().setTimeValue(value);
            return this;
        }

        /**
         * Get the column at the specified index.
         * @param columnNumber the index or column number
         * @return the column or <tt>null</tt>
         */
        public Column getColumn(int columnNumber) {
            Column result = null;

            if (haveColumn(columnNumber)) {
                result = m_columns.get(columnNumber);
            }

            return result;
        }

        /**
         * Get the row's column count.
         * @return the count
         */
        public int getColumnCount() {
            return m_columns.size();
        }

        /**
         * Get the data type of the designated column. Heading rows always answer <tt>NULL</tt>.
         * @param columnNumber the zero-based column index
         * @return the data type or <tt>NULL</tt>
         */
        public DataType getColumnDataType(int columnNumber) {
            DataType result = DataType.NULL;

            // Heading rows always report NULL so that heading text does not influence per-column
            // alignment or type decisions.
            if (!isHeadingRow()) {
                if (haveColumn(columnNumber)) {
                    result = getColumn(columnNumber).getDataType();
                }
            }

            return result;
        }

        /**
         * Get the width of the designated column.
         * @param columnNumber the zero-based column index
         * @return the width
         */
        public int getColumnWidth(int columnNumber) {
            int result = 0;

            if (haveColumn(columnNumber)) {
                // A missing column reports width 0, so ragged rows can be measured by column
                // index.
                result = getColumn(columnNumber).getColumnWidth();
            }

            return result;
        }

        /**
         * Get the current column, which is the last column in the row.
         * @return the last column
         */
        public Column getCurrentColumn() {
            return getLastColumn();
        }

        /**
         * Get the first column of the row.
         * @return the first column
         */
        public Column getFirstColumn() {
            return getColumn(0);
        }

        /**
         * Get the last column of the row.
         * @return the last column
         */
        public Column getLastColumn() {
            // On an empty row this asks for column -1 and returns null. The current column is
            // therefore null until a column is added.
            return getColumn(getColumnCount() - 1);
        }

        /**
         * Get the row's parent.
         * @return the parent
         */
        public Table getParent() {
            return m_parent;
        }

        /**
         * Get the row's id within the parent table.
         * @return the row number
         */
        public int getRowNumber() {
            return m_rowNumber;
        }

        /**
         * Is this row a heading row?
         * @return <tt>true</tt> if it is, <tt>false</tt> otherwise
         */
        public boolean isHeadingRow() {
            return m_isHeading;
        }

        /**
         * Get an iterator over the rows columns.
         * @return an iterator
         */
        @Override
        public Iterator<Column> iterator() {
            return m_columns.iterator();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String toString() {
            StringBuilder result = new StringBuilder();
            int count = 0;

            for (Column column : this) {
                // Columns are separated by tabs, with no trailing tab. An empty row gives "".
                if (count++ > 0) {
                    result.append("\t");
                }
                result.append(column.toString());
            }

            return result.toString();
        }

        /**
         * Add a column to the row.
         * @param column the new column
         * @return the new column
         */
        private Column addColumn(Column column) {
            m_columns.add(column);
            return column;
        }

        /**
         * Answer whether or not the specified column is available.
         * @param columnNumber the column number
         * @return <tt>true</tt> if the column is available, <tt>false</tt> otherwise
         */
        private boolean haveColumn(int columnNumber) {
            return columnNumber >= 0 && columnNumber < m_columns.size();
        }

        /**
         * Create a new column. This column's parent is this row.
         * @return the new column
         */
        private Column newColumn() {
            // The new column's number equals the current count, so column numbers match list
            // positions as long as columns are only appended.
            return new Column(this, getColumnCount());
        }
    }

    /**
     * A column contains a single data element. The element's value can be any one of: Boolean,
     * Date, Number, String or another Object. The <em>displayable</em> value is the value's String
     * representation. Each column's value is one of the known types, so the value can be queried
     * at any time: value and data types are always consistent.
     * 
     */
    public static class Column {
        // singleton representation of a null value
        private static final NullValue NULL = new NullValue();

        // column's ordinal within the row
        private final int m_columnNumber;

        // column's actual value
        private Value m_columnValue = NULL;

        // is this a filler column?
        private boolean m_filler = false;

        // parent row of this column
        private final Row m_parent;

        /**
         * Constructor.
         * @param parent the parent row
         * @param number the ordinal position in the row
         */
        private Column(Row parent, int number) {
            super();

            m_parent = parent;
            m_columnNumber = number;
        }

        /**
         * Get the column's ordinal. The column's ordinal is unique within its Row.
         * @return the ordinal
         */
        public int getColumnNumber() {
            return m_columnNumber;
        }

        /**
         * Get the column's value.
         * @return the value
         */
        public String getColumnValue() {
            return m_columnValue.toString();
        }

        /**
         * Get the column's value padded to the specified width.
         * @param width the desired width
         * @return the padded value
         */
        public String getColumnValue(int width) {
            // Both branches clamp the width to 0..255 first. Filler columns repeat their text to
            // fill the width, and all others are space-padded or truncated on the right.
            return isFiller() ? repeatValueToWidth(validWidth(width)) : padValueToWidth(validWidth(width));
        }

        /**
         * Get the column's value's width.
         * @return the width
         */
        public int getColumnWidth() {
            // The width is the unpadded text length. Padding and the 255 clamp apply only when
            // rendering.
            return getColumnValue().length();
        }

        /**
         * Get the column's data type.
         * @return the data type
         */
        public DataType getDataType() {
            return m_columnValue.getDataType();
        }

        /**
         * Get the column's parent.
         * @return the parent
         */
        public Row getParent() {
            return m_parent;
        }

        /**
         * Is this column a filler column? A filler column contains a String
         * that should be repeated, or multiplied, to the width of the column.
         * @return <tt>true</tt> if this is a filler column, <tt>false</tt> otherwise
         */
        public boolean isFiller() {
            return m_filler;
        }

        /**
         * Should the column's value be right aligned?
         * @return <tt>true</tt> if the value is right alignable, <tt>false</tt> otherwise
         */
        public boolean isRightAlignable() {
            return m_columnValue.isRightAlignable();
        }

        /**
         * Create a Boolean column.
         * @param value the boolean
         * @return this column
         */
        public Column setValue(boolean value) {
            // Rendered as "true" or "false", typed BOOLEAN, and left-aligned because neither word
            // parses as a number.
            m_columnValue = ValueFactory.getInstance().forBoolean(value);
            return this;
        }

        /**
         * Create a byte column.
         * @param value the byte
         * @return this column
         */
        public Column setValue(byte value) {
            m_columnValue = ValueFactory.getInstance().forByte(value);
            // Stored as a long-backed INTEGER value, the same as int, short and long.
            return this;
        }

        /**
         * Create a date column.
         * @param value the date
         * @return this column
         */
        public Column setValue(Date value) {
            // Date-only output. A Timestamp passed through this overload loses its time part,
            // unlike setValue(Object).
            m_columnValue = ValueFactory.getInstance().forDate(value);
            return this;
        }

        /**
         * Create a double column.
         * @param value the double
         * @return this column
         */
        public Column setValue(double value) {
            m_columnValue = ValueFactory.getInstance().forDouble(value);
            // Uses the default scale of 2 unless a scale is given.
            return this;
        }

        /**
         * Create a scaled double column. The scale determines how many places to round to.
         * @param value the double
         * @param scale the scaling factor
         * @return this column
         */
        public Column setValue(double value, int scale) {
            // The scale is clamped to 0..8 when rendered. For example, 1.005 at scale 2 is
            // formatted by DecimalFormat from the binary double.
            m_columnValue = ValueFactory.getInstance().forDouble(value, scale);
            return this;
        }

        /**
         * Create a single-precision column.
         * @param value the float
         * @return this column
         */
        public Column setValue(float value) {
            m_columnValue = ValueFactory.getInstance().forFloat(value);
            return this;
        }

        /**
         * Create a scaled single-precision column. The scale determines how many places to round to.
         * @param value the float
         * @param scale the scaling factor
         * @return this column
         */
        public Column setValue(float value, int scale) {
            // The float is widened to double first, so binary representation artifacts can show at
            // higher scales.
            m_columnValue = ValueFactory.getInstance().forFloat(value, scale);
            return this;
        }

        /**
         * Create a integer column.
         * @param value the int
         * @return this column
         */
        public Column setValue(int value) {
            m_columnValue = ValueFactory.getInstance().forInteger(value);
            return this;
        }

        /**
         * Create a long integer column.
         * @param value the long
         * @return this column
         */
        public Column setValue(long value) {
            m_columnValue = ValueFactory.getInstance().forLong(value);
            return this;
        }

        /**
         * Create a number column.
         * @param value the number
         * @return this column
         */
        public Column setValue(Number value) {
            // Routed through the chain head, so a null gives an empty NULL cell rather than 0.
            m_columnValue = ValueFactory.getInstance().forNumber(value);
            return this;
        }

        /**
         * Create a scaled number column. The scale determines how many places to round to.
         * @param value the number
         * @param scale the scaling factor
         * @return this column
         */
        public Column setValue(Number value, int scale) {
            // Integer types ignore the scale. Only BigDecimal, Double and Float honour it, clamped
            // to 0..8.
            m_columnValue = ValueFactory.getInstance().forNumber(value, scale);
            return this;
        }

        /**
         * Create a typed column. The column type is determined from the object's runtime type.
         * @param value the value
         * @return this column
         */
        public Column setValue(Object value) {
            // Dispatches on the runtime type, so a String passed as an Object still becomes a
            // sanitized STRING value.
            m_columnValue = ValueFactory.getInstance().forObject(value);
            return this;
        }

        /**
         * Create a short integer column.
         * @param value the short
         * @return this column
         */
        public Column setValue(short value) {
            // Widened to long like the other integer types.
            m_columnValue = ValueFactory.getInstance().forShort(value);
            return this;
        }

        /**
         * Create a String column.
         * @param value the String
         * @return this column
         */
        public Column setValue(String value) {
            // A null becomes "". Tabs, newlines and other non-space whitespace are removed.
            m_columnValue = ValueFactory.getInstance().forString(value);
            return this;
        }

        /**
         * Set the column's value to the designated date value. This is similar to setValue(Date) but
         * marks the value as a date-only value.
         * @param value the date
         * @return this column
         */
        public Column setDateValue(Date value) {
            // This uses the same factory call as setValue(Date). Both produce a date-only
            // "yyyy-MM-dd" value, dropping any time of day.
            m_columnValue = ValueFactory.getInstance().forDate(value);
            return this;
        }

        /**
         * Set the column's value to the designated date/time value.
         * @param value the date
         * @return this column
         */
        public Column setDateTimeValue(Date value) {
            // Keeps the time of day down to milliseconds in "yyyy-MM-dd HH:mm:ss.SSS".
            m_columnValue = ValueFactory.getInstance().forDateTime(value);
            return this;
        }

        /**
         * Set the column's value to the designated filler value. The value of a filler column is multiplied
         * out to the width of the column, used to create filler rows.
         * @param value the value
         * @return this column
         */
        public Column setFillerValue(String value) {
            // The value is stored as a sanitized string first and then flagged, so a filler's type
            // is always STRING.
            setValue(value);
            m_filler = true;
            return this;
        }

        /**
         * Set the column's value to the designated time value. This is similar to setValue(Date) but
         * marks the value as a time-only value.
         * @param value the date
         * @return this column
         */
        public Column setTimeValue(Date value) {
            // Drops the date part and shows "HH:mm:ss.SSS".
            m_columnValue = ValueFactory.getInstance().forTime(value);
            return this;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String toString() {
            return getColumnValue();
        }

        /**
         * Get the column's value or a default, in case the column is empty.
         * @param alternate the default value
         * @return the column's value or the default value
         */
        private String getColumnValue(String alternate) {
            // Used only by repeatValueToWidth. The alternate must be non-empty or the repeat loop
            // would not progress.
            return isEmpty(getColumnValue()) ? alternate : getColumnValue();
        }

        /**
         * Is the supplied value <tt>null</tt> or empty?
         * @param string a value
         * @return <tt>true</tt> if <tt>null</tt> or empty, <tt>false</tt> otherwise
         */
        private boolean isEmpty(String string) {
            return string == null || string.length() < 1;
        }

        /**
         * Pad the column's value out to a desired width. A value longer than the desired
         * width is truncated to that width.
         * @param width the desired width
         * @return the padded column value
         */
        private String padValueToWidth(int width) {
            // The value may already be longer than the width. In that case the substring below
            // truncates it; for example, "abcdef" at width 4 gives "abcd".
            StringBuilder result = new StringBuilder(getColumnValue());

            while (result.length() < width) {
                // Appends ten spaces per pass to save iterations. Any overshoot is trimmed by the
                // substring below.
                result.append("          "); // 10 spaces
            }

            return result.substring(0, width);
        }

        /**
         * Repeat, or multiply out, the column's value to reach the desired width. This is
         * used to create a full width row of repeating characters, such as a single line or a
         * double line row (separator line). In the event that the column's value is not <tt>null</tt>
         * or empty, the value is used, otherwise the single space character is used.
         * @param width the desired width
         * @return the multiplied out value
         */
        private String repeatValueToWidth(int width) {
            // The column value starts the result. For a filler "-" at width 4 this gives "-", then
            // "--", up to "----".
            StringBuilder result = new StringBuilder(getColumnValue());

            // must pass getColumnValue(String) a single space, not the
            // empty String or it will just return itself
            while (result.length() < width) {
                // If the value is empty, a single space is appended each pass instead. Appending
                // the empty value would never grow the builder, so the loop would not end.
                result.append(getColumnValue(" "));
            }

            // Truncates to exactly the requested width. For example, "=-" repeated toward width 5
            // builds "=-=-=-" and cuts it to "=-=-=".
            return result.substring(0, width);
        }

        /**
         * Answer a valid width value, clamped to the range 0 to 255.
         * @param uncertain an uncertain width value
         * @return a valid width value
         */
        private int validWidth(int uncertain) {
            // Negative widths become 0, which yields an empty string. Widths above 255 are capped,
            // so no cell renders wider than 255 characters.
            int result = 0; // assume a negative value is nonsensical

            if (uncertain < 0) {
                result = 0;
            } else if (uncertain > 255) {
                result = 255;
            } else {
                result = uncertain;
            }

            return result;
        }
    }

    /**
     * The Value interface defines the contract for data value wrappers.
     * 
     */
    private static interface Value {
        /**
         * Get the value's type.
         * @return the value type
         */
        DataType getDataType();

        /**
         * Is the value right aligned?
         * @return <tt>true</tt> if the value is right aligned
         */
        boolean isRightAlignable();

        /**
         * Get the value's String representation.
         * @return the String representation
         */
        String toString();

        /**
         * Get the value's String representation with the specified scaling factor
         * applied. The scaling factor determines how many decimal places to include.
         * @param scale the scaling factor
         * @return the String representation
         */
        String toString(int scale);
    }

    /**
     * The AbstractValue class provides the basics of the Value interface.
     * 
     */
    private static abstract class AbstractValue implements Value {
        // this object's type
        private final DataType m_dataType;

        // cached "hasRightAlignableAttribute()" call
        private Boolean m_numeric;

        /**
         * Constructor.
         * @param dataType the associated data type
         */
        protected AbstractValue(DataType dataType) {
            super();
            // A null type is stored as NULL, so getDataType never returns null.
            m_dataType = (dataType == null) ? DataType.NULL : dataType;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public DataType getDataType() {
            return m_dataType;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isRightAlignable() {
            // The value is fixed at construction, so the first answer is cached and reused. This
            // avoids re-parsing the string on every render.
            if (m_numeric == null) {
                m_numeric = hasRightAlignableAttribute();
            }
            return m_numeric;
        }

        /**
         * {@inheritDoc}
         * <br>
         * Since the AbstractValue has no scaling factor this implementation delegates to toString().
         */
        @Override
        public String toString(int scale) {
            // Value types without a scale ignore the argument. ScaledValue overrides this to apply
            // it.
            return toString();
        }

        /**
         * Does this value represent something right alignable?
         * @return <tt>true</tt> if the value represents a right
         *         alignable object, <tt>false</tt> otherwise
         */
        private boolean hasRightAlignableAttribute() {
            // Starts as right-alignable. Only a non-numeric, non-NULL type whose text is non-blank
            // and not a double turns it off. For example, STRING "42" and "1e3" align right, while
            // "abc" aligns left.
            boolean result = true; // assume this value is numeric

            // data types are GOOD...
            if (!getDataType().isNumeric() && getDataType() != DataType.NULL) {
                // this one is not a numeric data type or a null data type:
                // fall back to its string representation, which is only
                // right alignable if it is empty or parses as a number
                if (!isEmpty(toString()) && !isParseable(toString())) {
                    // bail if we reach these checks, this stuff isn't numeric...
                    result = false;
                }
            }

            return result;
        }

        /**
         * Is the supplied value <tt>null</tt> or empty, i.e. <tt>null</tt> or
         * a String with no non-whitespace characters?
         * @param value a value
         * @return <tt>true</tt> if the value is <tt>null</tt> or empty, <tt>false</tt> otherwise
         */
        private boolean isEmpty(String value) {
            // Blank means null or whitespace only. This is looser than Column.isEmpty, which
            // treats "  " as non-empty.
            return value == null || value.trim().length() == 0;
        }

        /**
         * Is the value parseable as a Double?
         * @param value the value to parse
         * @return <tt>true</tt> if the value is a valid Double, <tt>false</tt> otherwise
         */
        private boolean isParseable(String value) {
            boolean result = false; // assume unparseable

            if (!isEmpty(value)) {
                try {
                    // Double.parseDouble also accepts forms such as "NaN", "Infinity" and a
                    // trailing "d" or "f". Those strings are therefore treated as right-alignable.
                    Double.parseDouble(value);
                    result = true;
                } catch (NumberFormatException e) {
                    result = false;
                }
            }

            return result;
        }
    }

    /**
     * The ScaledValue defines a Value that can optionally contain a scaling factor.
     * 
     */
    private static abstract class ScaledValue extends AbstractValue {
        // default scale
        private static final int DEFAULT_SCALE = 2;

        // maximum scale value
        private static final int MAXIMUM_SCALE = 8;

        // minimum scale value
        private static final int MINIMUM_SCALE = 0;

        // the String value scaling factor
        private final int m_scale;

        /**
         * Constructor.
         * @param dataType the associated data type
         */
        protected ScaledValue(DataType dataType) {
            // Values built without a scale show two decimal places; for example, 3.14159 gives
            // "3.14".
            this(dataType, DEFAULT_SCALE);
        }

        /**
         * Constructor.
         * @param dataType the associated data type
         * @param scale the scaling factor
         */
        protected ScaledValue(DataType dataType, int scale) {
            super(dataType);
            m_scale = scale;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String toString() {
            // The stored scale is clamped on every use, not at construction, so any int may be
            // passed in.
            return convertToString(validScale(m_scale));
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String toString(int scale) {
            return convertToString(validScale(scale));
        }

        /**
         * Convert the object to a String representation using the associated scaling factor.
         * @param scale the scaling factor
         * @return the String representation
         */
        protected abstract String convertToString(int scale);

        /**
         * Answer a valid scale value, i.e. an integer value than can be used for scaling.
         * @param uncertain an uncertain scale value
         * @return a valid scale value
         */
        private int validScale(int uncertain) {
            // Scales below 0 become 0 and scales above 8 become 8. For example, scale 12 formats
            // with 8 fraction digits.
            int result = DEFAULT_SCALE;

            if (uncertain < MINIMUM_SCALE) {
                result = MINIMUM_SCALE;
            } else if (uncertain > MAXIMUM_SCALE) {
                result = MAXIMUM_SCALE;
            } else {
                result = uncertain;
            }

            return result;
        }
    }

    /**
     * Big decimal value.
     * 
     */
    private static class BigDecimalValue extends ScaledValue {
        // the BigDecimal value
        private final BigDecimal m_value;

        /**
         * Constructor.
         * @param value the value
         */
        private BigDecimalValue(BigDecimal value) {
            super(DataType.FLOAT);
            m_value = value;
        }

        /**
         * Constructor.
         * @param value the value
         * @param scale the scaling factor
         */
        private BigDecimalValue(BigDecimal value, int scale) {
            super(DataType.FLOAT, scale);
            m_value = value;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected String convertToString(int scale) {
            // toPlainString avoids exponent notation, so 1E+3 at scale 2 shows as "1000.00".
            return scaledValue(scale).toPlainString();
        }

        /**
         * Answer the scaled value.
         * @param scale the scaling factor
         * @return the scaled value
         */
        private BigDecimal scaledValue(int scale) {
            // Rounds half up to a fixed number of places. For example, 2.345 at scale 2 gives
            // 2.35, and 1.5 at scale 0 gives 2.
            return m_value.setScale(scale, BigDecimal.ROUND_HALF_UP);
        }
    }

    /**
     * Big integer value.
     * 
     */
    private static class BigIntegerValue extends AbstractValue {
        // the BigInteger value
        private final BigInteger m_value;

        /**
         * Constructor.
         * @param value the value
         */
        private BigIntegerValue(BigInteger value) {
            super(DataType.INTEGER);
            m_value = value;
        }

        /**
         * {@inheritDoc}
         * <br>
         * BigInteger values do not know how to scale, even if they might round.
         * Simply delegate to the value's String method.
         */
        @Override
        public String toString() {
            return convertValueToString();
        }

        /**
         * Convert the value to a String.
         * @return the String representation
         */
        private String convertValueToString() {
            // BigIntegers are never scaled. toString(int) falls back to this plain form.
            return m_value.toString();
        }
    }

    /**
     * Boolean value.
     * 
     */
    private static class BooleanValue extends AbstractValue {
        // the Boolean value
        private final boolean m_value;

        /**
         * Constructor.
         * @param value the Boolean
         */
        private BooleanValue(boolean value) {
            super(DataType.BOOLEAN);
            m_value = value;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String toString() {
            return Boolean.toString(m_value);
        }
    }

    /**
     * Contains a formatted Date value, can operate in Date, Date/Time or Time formats.
     * 
     */
    private static class DateValue extends AbstractValue {
        // date-only format
        private static final String DATE_FORMAT = "yyyy-MM-dd";

        // time-only format
        private static final String TIME_FORMAT = "HH:mm:ss.SSS";

        // date and time format
        private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

        // if non-null, the format to use
        private final String m_format;

        // the Date value
        private final Date m_value;

        /**
         * Create an ISO-8601 style date.
         * @param date the raw date value
         * @return a date-only DateValue
         */
        private static final DateValue forDate(Date date) {
            return new DateValue(date, DATE_FORMAT);
        }

        /**
         * Create an ISO-8601 style date/time.
         * @param date the raw date/time value
         * @return a date/time DateValue
         */
        private static final DateValue forDateTime(Date date) {
            return new DateValue(date, DATE_TIME_FORMAT);
        }

        /**
         * Create an ISO-8601 style time.
         * @param date the raw time value
         * @return a time-only DateValue
         */
        private static final DateValue forTime(Date date) {
            return new DateValue(date, TIME_FORMAT);
        }

        /**
         * Constructor.
         * @param value the Date
         * @param format the date's associated format string
         */
        private DateValue(Date value, String format) {
            super(DataType.DATE);
            m_value = value;
            m_format = format;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String toString() {
            // A null date renders as an empty cell. The null-format branch cannot be reached
            // through the factory methods, which always pass a format.
            return (m_value == null) ? "" : ((m_format == null) ? m_value.toString() : formatted());
        }

        /**
         * Create the formatted date/time String using SimpleDateFormat.
         * @return the formatted String
         */
        private String formatted() {
            // A new formatter is built per call and uses the default time zone and locale. For
            // example, with DATE_FORMAT a date formats as "yyyy-MM-dd".
            return new SimpleDateFormat(m_format).format(m_value);
        }
    }

    /**
     * Floating point value type. The entire floating point range is accessible using
     * Double and Float wrappers. Scaling is available if desired.
     * 
     */
    private static class FloatValue extends ScaledValue {
        // the floating point value represented as a double
        private final double m_value;

        /**
         * Constructor.
         * @param value the double
         */
        private FloatValue(double value) {
            super(DataType.FLOAT);
            m_value = value;
        }

        /**
         * Constructor.
         * @param value the double
         * @param scale the scaling factor
         */
        private FloatValue(double value, int scale) {
            super(DataType.FLOAT, scale);
            m_value = value;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected String convertToString(int scale) {
            String result = ""; // assume not a valid number

            if (valueIsANumber()) {
                // NaN and the infinities render as an empty cell because the formatter is skipped
                // for them.
                result = numberFormatter(scale).format(m_value);
            }

            return result;
        }

        /**
         * Create and answer an appropriate number format.
         * @param scale the scaling factor
         * @return the formatter
         */
        private NumberFormat numberFormatter(int scale) {
            // The pattern's two fraction digits are overridden by the scale on the next lines. The
            // "#0" part guarantees a leading zero, so 0.5 at scale 1 gives "0.5" and at scale 0
            // gives "0" under DecimalFormat's default half-even rounding.
            NumberFormat result = new DecimalFormat("#0.00");

            result.setMaximumFractionDigits(scale);
            result.setMinimumFractionDigits(scale);

            return result;
        }

        /**
         * Is the current value a number?
         * @return <tt>true</tt> if it is, <tt>false</tt> otherwise
         */
        private boolean valueIsANumber() {
            boolean result = false; // no number

            // if not infinite and not NaN, must be a number...
            if (!Double.isInfinite(m_value) && !Double.isNaN(m_value)) {
                result = true;
            }

            return result;
        }
    }

    /**
     * Integer value type. All integer values, i.e. non-floating point
     * numbers, use this representation. The entire integer range is
     * accessible using Long and Integer wrappers.
     * 
     */
    private static class IntegerValue extends AbstractValue {
        // the integer represented as a long
        private final long m_value;

        /**
         * Constructor.
         * @param value the integer value
         */
        public IntegerValue(long value) {
            super(DataType.INTEGER);

            m_value = value;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String toString() {
            // All integer widths are widened to long, so byte, short, int and long values share
            // this type and format.
            return Long.toString(m_value);
        }
    }

    /**
     * Null value type.
     * 
     */
    private static class NullValue extends AbstractValue {
        /**
         * Constructor.
         */
        private NullValue() {
            super(DataType.NULL);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String toString() {
            // Every null cell reads as an empty string. Its NULL type still counts as
            // right-alignable.
            return "";
        }
    }

    /**
     * Object value type.
     * 
     */
    private static class ObjectValue extends AbstractValue {
        // the object
        private final Object m_value;

        /**
         * Constructor.
         * @param value the object value
         */
        private ObjectValue(Object value) {
            super(DataType.OBJECT);
            m_value = value;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String toString() {
            // A null object renders as an empty string, although the type stays OBJECT.
            return (m_value == null) ? "" : m_value.toString();
        }
    }

    /**
     * String value type.
     * 
     */
    private static class StringValue extends AbstractValue {
        // the String value
        private final String m_value;

        /**
         * Constructor.
         * @param value the String
         */
        private StringValue(String value) {
            super(DataType.STRING);
            // Nulls become "" and every whitespace character except the plain space is removed.
            // This keeps the tabs and newlines used by Row.toString and Table.toString as
            // separators out of cell text, and keeps each cell on one line. For example, "a\tb\nc"
            // becomes "abc".
            m_value = sanitize(notNull(value));
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String toString() {
            return m_value;
        }

        /**
         * Is the supplied character an allowable character? All characters except for whitespace
         * characters, the space character excepted, are allowed.
         * @param character the character to test
         * @return <tt>true</tt> if allowed, <tt>false</tt> otherwise
         */
        private boolean isAllowablCharacter(char character) {
            // The plain space is the only whitespace kept.
            return character == ' ' || !Character.isWhitespace(character);
        }

        /**
         * Answer the supplied String or the empty String if the supplied value is <tt>null</tt>.
         * @param value the value to check
         * @return the String or the empty String
         */
        private String notNull(String value) {
            return (value == null) ? "" : value;
        }

        /**
         * Remove the disallowed characters from the supplied String.
         * @param string the String to clean
         * @return the cleaned up String
         */
        private String sanitize(String string) {
            StringBuilder result = new StringBuilder();
            char[] chars = string.toCharArray();

            for (char character : chars) {
                if (isAllowablCharacter(character)) {
                    result.append(character);
                }
            }

            return result.toString();
        }
    }

    /**
     * A value factory for creation of typed values, wrappers.
     * 
     */
    final static class ValueFactory {
        /** The singleton instance, head of a chain of three factories. */
        private static final ValueFactory m_instance = new ValueFactory(new ValueFactory(new ValueFactory()));

        /** The next factory in the chain, or <tt>null</tt>. */
        private final ValueFactory m_nested;

        static ValueFactory getInstance() {
            return m_instance;
        }

        /**
         * Constructor.
         */
        private ValueFactory() {
            this(null);
        }

        /**
         * Constructor.
         * @param nested the next factory in the chain. <tt>null</tt> acceptable,
         *            otherwise this factory becomes the chain tail.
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
         * A null Boolean is shown as "false", not as an empty cell.
         */
        Value forBoolean(Boolean value) {
            return new BooleanValue( (value == null) ? false : value );
        }

        Value forByte(byte value) {
            return new IntegerValue( value );
        }

        /**
         * Boxed null numbers become zero here, unlike forNumber(null), which gives an empty
         * NullValue.
         */
        Value forByte(Byte value) {
            return new IntegerValue( (value == null) ? 0 : value.longValue() );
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

        /**
         * A null Double is shown as zero formatted at the default scale, for example "0.00".
         */
        Value forDouble(Double value) {
            return new FloatValue( (value == null) ? 0 : value.doubleValue() );
        }

        Value forDouble(Double value, int scale) {
            return new FloatValue( (value == null) ? 0 : value.doubleValue(), scale );
        }

        Value forFloat(float value) {
            return new FloatValue(value);
        }

        Value forFloat(float value, int scale) {
            return new FloatValue(value, scale);
        }

        Value forFloat(Float value) {
            return new FloatValue( (value == null) ? 0 : value.doubleValue());
        }

        Value forFloat(Float value, int scale) {
            return new FloatValue( (value == null) ? 0 : value.doubleValue(), scale );
        }

        Value forInteger(int value) {
            return new IntegerValue( value );
        }

        Value forInteger(Integer value) {
            return new IntegerValue( (value == null) ? 0 : value.longValue() );
        }

        Value forLong(long value) {
            return new IntegerValue(value);
        }

        /**
         * Unboxing widens the Long directly. A null becomes 0.
         */
        Value forLong(Long value) {
            return new IntegerValue( (value == null) ? 0 : value );
        }

        /**
         * Maps each boxed Number type to a typed value through the nested factory.
         */
        Value forNumber(Number value) {
            Value result = null; // returned value: hopefully less convoluted than multiple returns

            // A null number yields NullValue, which has an empty string, type NULL, and counts as
            // right-alignable.
            if (value == null) { // null, null and more null
                result = new NullValue();
            } else if (m_nested == null) { // no nested factory, null value
                result = new NullValue();
            } else if (value instanceof BigDecimal) {
                result = m_nested.forBigDecimal( (BigDecimal) value );
            } else if (value instanceof BigInteger) {
                result = m_nested.forBigInteger( (BigInteger) value );
            } else if (value instanceof Byte) {
                result = m_nested.forByte( (Byte) value);
            } else if (value instanceof Double) {
                result = m_nested.forDouble( (Double) value );
            } else if (value instanceof Float) {
                result = m_nested.forFloat( (Float) value );
            } else if (value instanceof Integer) {
                result = m_nested.forInteger( (Integer) value);
            } else if (value instanceof Long) {
                result = m_nested.forLong( (Long) value);
            } else if (value instanceof Short) {
                result = m_nested.forShort( (Short) value);
            } else {
                result = m_nested.forString( value.toString() ); // answer something
            }

            return result;
        }

        /**
         * Only BigDecimal, Double and Float honour the scale. Other Number types fall through to
         * the unscaled forNumber, so an Integer with scale 3 still shows as "7".
         */
        Value forNumber(Number value, int scale) {
            Value result = null; // returned value: hopefully less convoluted than multiple returns

            if (value == null) { // null, null and more null
                result = new NullValue();
            } else if (m_nested == null) { // no nested factory, null value
                result = new NullValue();
            } else if (value instanceof BigDecimal) {
                result = m_nested.forBigDecimal( (BigDecimal) value, scale );
            } else if (value instanceof Double) {
                result = m_nested.forDouble( (Double) value, scale);
            } else if (value instanceof Float) {
                result = m_nested.forFloat( (Float) value, scale );
            } else {
                // This uses one more level of nesting, going from head to middle to tail. It
                // therefore also depends on the three-level chain.
                result = m_nested.forNumber( value ); // answer something
            }

            return result;
        }
        
        /**
         * Resolves a value by its runtime type. The head factory delegates to its nested factory,
         * so each type check here needs one nested level. A Number then goes through forNumber on
         * that nested factory, which needs one more level. That is why the singleton is built as a
         * chain of three.
         */
        Value forObject(Object value) {
            Value result = null; // returned value: hopefully less convoluted than multiple returns

            // A null object yields a NullValue, whose string is empty and whose type is NULL.
            if ( value == null ) {
                result = new NullValue();
            } else if ( m_nested == null ) {
                result = new ObjectValue( value );
            } else if( value instanceof Boolean ) {
                result = m_nested.forBoolean( (Boolean) value );
            } else if( value instanceof Timestamp ) {
                result = m_nested.forDateTime( (Timestamp) value );
            } else if ( value instanceof Date ) {
                result = m_nested.forDate( (Date) value );
            } else if ( value instanceof Number ) {
                result = m_nested.forNumber( (Number) value );
            } else if ( value instanceof String ) {
                result = m_nested.forString( (String) value );
            } else {
                result = new ObjectValue( value );
            }
            
            return result;
        }

        Value forShort(short value) {
            return new IntegerValue( value );
        }

        Value forShort(Short value) {
            return new IntegerValue( (value == null) ? 0 : value.longValue() );
        }

        Value forString(String value) {
            return new StringValue( value );
        }

        Value forTime(Date value) {
            return DateValue.forTime(value);
        }
    }
}
