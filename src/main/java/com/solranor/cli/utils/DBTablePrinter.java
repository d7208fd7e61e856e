/*
 * Renders a JDBC result set either as delimiter-separated lines written row by row, or as a
 * bordered text table. The table path first reads every row into per-column value lists. While
 * doing so it widens each column to its longest line and splits multi-line values into extra
 * display lines. It then prints header, rule and body from that buffered state. getObjectFormatter
 * formats values for both outputs and for getResultSetForSplit, which reuses the table buffering
 * to turn a one-row result into a label-to-value map.
 */
package com.solranor.cli.utils;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.Getter;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBTablePrinter {
	private static final Logger log = LoggerFactory.getLogger(DBTablePrinter.class);
	private static final DecimalFormat decimalFormatter = new DecimalFormat("#.0000");
	/**
	 * Timestamps print to the millisecond, while the OffsetDateTime pattern below keeps
	 * nanoseconds and the offset.
	 */
	private static final SimpleDateFormat dateTimeFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	private static final DateTimeFormatter offsetDateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSSSSS XXX");
	/**
	 * Table cells of columns whose type name is BLOB are cut to this many characters, the last
	 * three being an ellipsis.
	 */
	private static final int BLOB_MAX_LENGTH = 500;
	private static final String PLUS = "+";
	private static final String DASH = "-";
	private static final String PIPE = "|";
	private static final String BLOB = "BLOB";

	/**
	 * Both paths read and count every row even when showResults is false, so the count is
	 * available without printing.
	 */
	public static long printQueryResults(ResultSet rs, boolean tableView, boolean showResults, String delimiter) throws SQLException { // return rows count
		int columnCount = rs.getMetaData().getColumnCount();
		long rows;
		if (tableView) {
			log.debug("printing table view results");
			rows = printResultSet(rs, columnCount, showResults, delimiter);
		} else {
			rows = printCommaDelimited(rs, columnCount, showResults, delimiter);
		}
		return rows;
	}

	/**
	 * Buffers the whole result set before printing anything, because column widths are only known
	 * after every value is seen. SQL errors go to stderr and are rethrown unchecked.
	 */
	public static long printResultSet(ResultSet resultSet, int columnCount, boolean showResults, String delimiter) {
		try {
			List<Column> columns = new ArrayList<>(columnCount);
			extractColumns(columnCount, resultSet, columns);
			RowsSummary rowsSummary = addValueAndAdjustWidth(resultSet, columnCount, columns, delimiter);
			printResults(showResults, columns, rowsSummary);

			// Counts result-set rows only, not the extra display lines added for multi-line
			// values.
			return rowsSummary.getRealRows();
		} catch (SQLException e) {
			System.err.println("SQL exception in DBTablePrinter. Message:" + e.getMessage());
			throw new RuntimeException("Failed to print table view: " + e.getMessage());
		}
	}

	/**
	 * Writes one line per row, with values joined by the given delimiter (not necessarily a comma)
	 * and formatted with isArray false.
	 */
	private static long printCommaDelimited(ResultSet resultSet, int columnCount, boolean showResults, String delimiter) throws SQLException {
		log.debug("printing comma delimited results");
		long rowCount = 0;
		while (resultSet.next()) {
			rowCount++;
			if (showResults) {
				// Interruption is checked only while printing; it returns the rows counted so far,
				// including the current one.
				if (Thread.currentThread().isInterrupted()) {
					return rowCount;
				}
				StringBuilder sb = new StringBuilder();
				for (int i = 1; i <= columnCount; i++) {
					sb.append(getObjectFormatter(resultSet.getObject(i), false, delimiter));
					if(i < columnCount) {
						sb.append(delimiter);
					}
				}
				System.out.println(sb);
			}
		}
		return rowCount;
	}

	/**
	 * Branch order matters: a String is quoted only inside an array or when it holds the delimiter
	 * or a newline. Otherwise it is returned unchanged, since the numeric branch excludes Strings.
	 */
	public static Object getObjectFormatter(Object object, boolean isArray, String delimiter) throws SQLException {
		if (object == null) {
			// Null is written as a backslash followed by N.
			return "\\N";
		} else if (object instanceof Boolean) {
			return ((boolean)object) ? 1 : 0;
		} else if (object instanceof Timestamp) {
			return dateTimeFormatter.format(object);
		} else if (object instanceof OffsetDateTime) {
			return ((OffsetDateTime)object).format(offsetDateTimeFormatter);
		} else if (object instanceof String && (isArray || ((String) object).contains(delimiter) || ((String) object).contains("\n"))) {
			return stringFormatter((String)object);
		} else if (!(object instanceof String) && isScientificNotationNumber(String.valueOf(object))) {
			return removeScientificNotation(String.valueOf(object));
		} else if (object instanceof Array) {
			StringJoiner joiner = new StringJoiner(delimiter);
			// In a JDBC array's result set, column 1 holds the element index and column 2 the
			// element. Elements are formatted with isArray true, so string elements are always
			// quoted, and nested arrays recurse.
			try (ResultSet rs = ((Array) object).getResultSet()) {
				while(rs.next()) {
					joiner.add(getObjectFormatter(rs.getObject(2), true, delimiter).toString());
				}
			}
			// Releases what the driver holds for the array.
			((Array) object).free();
			// E.g. string elements a and b with delimiter ',' give ["a","b"].
			return "[" + joiner + "]";
		}
		return object;
	}

	private static boolean isScientificNotationNumber(String value) {
		return NumberUtils.isCreatable(value);
	}

	private static String removeScientificNotation(String value) {
		return new BigDecimal(value).toPlainString();
	}

	/**
	 * Doubles embedded quotes and then wraps the value in quotes, e.g. say "hi" becomes "say
	 * ""hi""". An empty string is handled apart because StringUtils.wrap returns empty input
	 * unchanged.
	 */
	private static String stringFormatter(String value) {
		if(value.contains("\"")) {
			value = value.replaceAll("\"","\"\"");
		}

		return value
				.isEmpty() ? "\"\"" :
				StringUtils.wrap(value, '"');
	}

	/**
	 * The order is required: printHeader fills rowSeparator, printHeaderRule ends it with a plus
	 * and a newline, and printBody reuses that finished separator.
	 */
	private static void printResults(boolean showResults, List<Column> columns, RowsSummary rowsSummary) {
		if(showResults) {
			StringBuilder sbPrinter = new StringBuilder();
			StringBuilder rowSeparator = new StringBuilder();
			printHeader(columns, sbPrinter, rowSeparator);
			printHeaderRule(sbPrinter, rowSeparator);
			printBody(columns, rowsSummary, rowSeparator);
		}
	}

	private static void printBody(List<Column> columns, RowsSummary rowsSummary, StringBuilder rowSeparator) {
		// body
		for (int i = 0; i < rowsSummary.getRealRows() + rowsSummary.getDummyRows(); ++i) {
			if (Thread.currentThread().isInterrupted()) {
				return;
			}
			for (Column col : columns) {
				// Builds e.g. |%-7s for a left-justified column of width 7; the width is a
				// minimum, so cells are never cut here.
				String format = String.format("|%%%s%ds" , col.getJustifyFlag(), col.getWidth());
				System.out.printf(format, col.getValue(i));
			}
			System.out.println(PIPE);
			// Dummy indexes mark lines that a continuation line follows, so a multi-line row gets
			// a single separator, after its last line.
			if (!rowsSummary.getDummyIndexes().contains(i)) {
				System.out.print(rowSeparator);
			}
		}
		System.out.println();
	}

	/**
	 * Pads each label to its column width and builds the matching separator segment, e.g. label id
	 * with width 4 gives "|id  " and "+----". Padding is never negative because width starts at
	 * the label length.
	 */
	private static void printHeader(List<Column> columns, StringBuilder sbPrinter, StringBuilder rowSeparator) {
		for (Column col : columns) {
			String name = col.getLabel();
			int width = col.getWidth();
			int diff = width - name.length();
			String padding = new String(new char[diff]).replace("\0", " ");
			String toPrint = "|" + name + padding;
			sbPrinter.append(toPrint);
			rowSeparator.append(PLUS);
			rowSeparator.append(new String(new char[width]).replace("\0", DASH));
		}
	}

	/**
	 * Frames the header line between two copies of the separator and prints it. The newline
	 * appended here also ends the separator that printBody reuses.
	 */
	private static void printHeaderRule(StringBuilder sbPrinter, StringBuilder rowSeparator) {
		// header rule
		rowSeparator.append(PLUS).append("\n");
		sbPrinter.append(PIPE).append("\n");
		sbPrinter.insert(0, rowSeparator);
		sbPrinter.append(rowSeparator);

		System.out.print(sbPrinter);
	}


	/**
	 * Reads all remaining rows, storing each formatted value in its column. max tracks the most
	 * extra lines any cell of the row has, so every column can be padded to the same number of
	 * display lines.
	 */
	private static RowsSummary addValueAndAdjustWidth(ResultSet resultSet, int columnCount, List<Column> columns, String delimiter) throws SQLException {
		int rowCount = 0;
		int addedRows = 0;
		List<Integer> dummyIndexes = new ArrayList<>();
		while (resultSet.next()) {
			int max = 0;
			for (int i = 0; i < columnCount; ++i) {
				Column col = columns.get(i);
				String value = getObjectFormatter(resultSet.getObject(i+1), false, delimiter).toString();
				if (BLOB.equals(col.getTypeName())) {
					if(value.length() > BLOB_MAX_LENGTH) {
						value = value.substring(0, BLOB_MAX_LENGTH - 3) + "...";
					}
				}
				// Called for every value, so every column that receives a row ends up
				// left-justified, while columns of an empty result keep the right-justify default.
				col.justifyLeft();

				// Width follows the longest line, not the full length, since a multi-line cell
				// prints one line per display row.
				col.setWidth(Math.max(getValueLength(value), col.getWidth()));
				col.addValue(value);
				// split drops trailing empty strings, so a value ending in a newline counts no
				// extra line.
				if (value.split("\n").length - 1 > max) {
					max = value.split("\n").length - 1;
				}
			}
			rowCount += 1;
			dummyIndexes.addAll(addDummyRows(columns, max));
			addedRows += max;
		}
		return new RowsSummary(rowCount, addedRows, dummyIndexes);
	}


	/**
	 * Replaces the row's value in each column with its separate lines and pads shorter cells with
	 * blanks of column width, e.g. max 2 with a one-line cell adds two padding entries. Indexes
	 * come from column 0 after its expansion: a row starting at index 3 that spans 3 lines yields
	 * 3 and 4, leaving 5, its last line, to get a separator.
	 */
	private static List<Integer> addDummyRows(List<Column> columns, int max) {
		List<Integer> dummyIndexes = new ArrayList<>();
		boolean fillIndexes = true;
		for (Column column : columns) {
			int lastIndex = column.getValues().size() - 1;
			String lastVal = column.getValue(lastIndex);
			String[] splitVal = lastVal.split("\n");
			if (splitVal.length > 1) {
				column.getValues().remove(lastIndex);
				for (String val : splitVal) {
					column.getValues().add(val);
				}
			}
			for (int i = max - (splitVal.length - 1); i > 0; --i) {
				column.getValues().add(String.format("%-" + column.getWidth() + "s", ""));
			}
			if (fillIndexes) {
				for (int i = lastIndex; i < columns.get(0).getValues().size() - 1; ++i) {
					dummyIndexes.add(i);
				}
				fillIndexes = false;
			}
		}
		return dummyIndexes;
	}

	/**
	 * Returns the longest line length, e.g. 4 for ab, newline, cdef.
	 */
	private static int getValueLength(String value) {
		String[] substrings = value.split("\n"); // value may span several lines
		int maxLength = 0;
		for (String substring : substrings) {
			if (substring.length() > maxLength) {
				maxLength = substring.length();
			}
		}
		return maxLength;
	}

	/**
	 * Builds one Column per result column in result order, named by label, so list index i matches
	 * JDBC column i+1.
	 */
	private static void extractColumns(int columnCount, ResultSet resultSet, List<Column> columns) throws SQLException {
		ResultSetMetaData metaData = resultSet.getMetaData();
		for (int i = 1; i <= columnCount; ++i) {
			Column col = new Column(metaData.getColumnLabel(i), metaData.getColumnType(i), metaData.getColumnTypeName(i));
			// init column width with label.length
			col.setWidth(col.getLabel().length());
			columns.add(col);
		}
	}

	@Data
	private static class Column {
		private String label;
		private int type;
		private String typeName;
		private int width = 0;
		private List<String> values = new ArrayList<>();
		private String justifyFlag = ""; // by default justified right

		public Column(String label, int type, String typeName) {
			this.label = label;
			this.type = type;
			this.typeName = typeName;
		}

		public void addValue(String value) {
			values.add(value);
		}

		public String getValue(int i) {
			return values.get(i);
		}

		/**
		 * The dash becomes the left-justify flag in printBody's format string.
		 */
		public void justifyLeft() {
			justifyFlag = DASH;
		}
	}

	/**
	 * Buffers the result as the table view does and requires exactly one row. Otherwise, or on any
	 * SQL error, it prints the message to stderr and returns null. Values are in display form, so
	 * nulls appear as \N, long BLOBs are cut, and index 0 holds only the first line of a
	 * multi-line value.
	 */
	public static Map<String, String> getResultSetForSplit(ResultSet resultSet, String delimiter) {
		try {
			int columnCount = resultSet.getMetaData().getColumnCount();
			List<Column> columns = new ArrayList<>(columnCount);
			extractColumns(columnCount, resultSet, columns);
			RowsSummary rowsSummary = addValueAndAdjustWidth(resultSet, columnCount, columns, delimiter);
			if (rowsSummary.getRealRows() != 1) {
				throw new SQLException("@@SetResult query result should return 1 row!");
			}
			// Of two columns with one label the first is kept, as ResultSet.findColumn does.
			return columns.stream().collect(Collectors.toMap(Column::getLabel, col -> col.getValues().get(0), (first, second) -> first));
		} catch (SQLException e) {
			System.err.println(e.getMessage());
			return null;
		}
	}

	/**
	 * realRows counts result rows, dummyRows the continuation lines added, and dummyIndexes the
	 * display lines that printBody leaves without a separator.
	 */
	@Getter
	private static class RowsSummary {
		int realRows;
		int dummyRows;
		List<Integer> dummyIndexes;

		public RowsSummary(int realRows, int dummyRows, List<Integer> dummyIndexes) {
			this.realRows = realRows;
			this.dummyRows = dummyRows;
			this.dummyIndexes = dummyIndexes;
		}

	}
}
