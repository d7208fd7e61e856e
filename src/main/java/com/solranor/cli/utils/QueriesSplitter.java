/*
 * Splits SQL text into statements in two ways. split scans characters and ends a statement at each
 * semicolon outside single quotes and dollar-quoted bodies. parseQueriesFromFile reads a file line
 * by line, strips -- comments, and ends a statement only at a line ending in a semicolon.
 */
package com.solranor.cli.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueriesSplitter {
	private final static Logger log = LoggerFactory.getLogger(QueriesSplitter.class);
	private static final char SINGLE_QUOTE = '\'';
	private static final char DELIMITER = ';';

	/**
	 * Each piece keeps its semicolon and its leading whitespace, and only the tail is trimmed,
	 * e.g. "a; b;  c" gives "a;", " b;" and "c". Blank input gives an empty list.
	 */
	public static List<String> split(String sql) {
		List<String> resultList = new ArrayList<>();
		if (StringUtils.isBlank(sql)) {
			return resultList;
		}
		
		int startIndex = 0;
		boolean inSingleQuotes = false;
		String dollarQuoteTag = null;

		for (int i = 0; i < sql.length(); i++) {
			char c = sql.charAt(i);

			if (dollarQuoteTag != null) {
				// Inside dollar quote, check for the same closing tag
				String closingTag = "$" + dollarQuoteTag + "$";
				// Only the exact opening tag closes the quote, so semicolons and other tags inside
				// are ignored.
				if (sql.startsWith(closingTag, i)) {
					dollarQuoteTag = null;
					i += closingTag.length() - 1; // Skip closing tag
				}
				continue;
			}

			// A doubled quote inside a literal closes and reopens the quoted state, so it needs no
			// special case.
			if (inSingleQuotes) {
				if (c == SINGLE_QUOTE) {
					inSingleQuotes = false;
				}
			} else {
				if (c == SINGLE_QUOTE) {
					inSingleQuotes = true;
				} else if (c == '$') {
					int nextDollar = sql.indexOf('$', i + 1);
					if (nextDollar != -1) {
						String tag = sql.substring(i + 1, nextDollar);
						// Valid tag if no dollar inside
						if (!tag.contains("$")) {
							dollarQuoteTag = tag;
							i = nextDollar; // Set i to the closing $ of the tag
						}
					}
				} else if (c == DELIMITER) {
					resultList.add(sql.substring(startIndex, i + 1));
					startIndex = i + 1;
				}
			}
		}

		// Add remaining tail if any
		if (startIndex < sql.length()) {
			String remaining = sql.substring(startIndex).trim();
			if (!remaining.isEmpty()) {
				resultList.add(remaining);
			}
		}

		return resultList;
	}



    public static Iterator<String> parseQueriesFromFile(String fileName) {
        File inputFile = new File(fileName);
        // Returns null, after a message on stderr, when the path is not a regular file or reading
        // fails.
        if (!inputFile.isFile()) {
            System.err.println("Input file " + inputFile + " was not found");
            return null;
        }

        try {
            List<String> lines = Files.readAllLines(inputFile.toPath());
            List<String> cleanListCommands = getQueries(lines);
            return cleanListCommands.iterator();
        } catch (IOException e) {
            System.err.println(e.getMessage());
			log.error("an error occurred", e);
            return null;
        }
    }

    /**
     * Joins lines with spaces. A statement ends only at a line whose comment-stripped text ends
     * with a semicolon, so whitespace after the semicolon keeps the statement open, and text after
     * the last such line is dropped.
     */
    private static List<String> getQueries(List<String> lines) {
        List<String> cleanListCommands = new ArrayList<>();
        StringBuilder fullSQL = new StringBuilder();
        for (String line : lines) {

            // Cuts at the first --, even inside a string literal.
            if (line.contains("--")) {
                line = removeComment(line);
            }
            fullSQL.append(line);
            fullSQL.append(" ");

            if (!line.endsWith(";")) {
                fullSQL.append(" ");
            } else {
                String sql = fullSQL.toString().trim();
                if (!sql.startsWith("//")) {    // if current string is commented to the end out of the script
                    cleanListCommands.add(sql);
                }
                fullSQL = new StringBuilder();
            }
        }
        return cleanListCommands;
    }

    private static String removeComment(String line) {
        int comment = line.indexOf("--");
        return line.substring(0, comment);
    }
}
