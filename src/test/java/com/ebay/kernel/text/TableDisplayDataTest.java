package com.ebay.kernel.text;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * U8: TableDisplayData rendered through TableDisplay as lined-up text.
 */
public class TableDisplayDataTest {

	/** U8: numbers right-aligned under their heading, text left-aligned, the line spans the table. */
	@Test
	public void tablesRenderWithAlignedColumns() {
		TableDisplayData data = new TableDisplayData();
		data.addTable()
			.addHeadingRow("Name", "Count", "Price")
			.addSingleLineRow()
			.addRow("alpha", 3, 1.5)
			.addRow("beta", 120, 10.25);
		data.addTable().addRow("total", 123);

		// Each column is as wide as its widest cell ("Count", "10.25"), with one space between
		// columns, so the line is 5+1+5+1+5 = 17. Each table has its own widths and is separated
		// from the next by an empty line.
		assertEquals("Name  Count Price\n"
			+ "-----------------\n"
			+ "alpha     3  1.50\n"
			+ "beta    120 10.25\n"
			+ "\n"
			+ "total 123", data.render());
	}
}
