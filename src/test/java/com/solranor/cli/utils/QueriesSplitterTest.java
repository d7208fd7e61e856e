/*
 * Checks how QueriesSplitter cuts a string, and the lines of a file, into statements.
 */
package com.solranor.cli.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QueriesSplitterTest {

    @Test
    void splitsOnSemicolonsOutsideQuotesAndDollarBodies() {
        // Doubled quotes and dollar-quoted bodies, tagged or not, hide their semicolons, while $1
        // opens no body; each piece keeps its semicolon and leading space, the unterminated tail
        // is trimmed and kept, and blank input gives no statement.
        assertEquals(List.of("select 'a;b', 'it''s;';", " select $$x;'y$$;", " select $f$ a;$$ $f$;", " select $1;", "select 'open"),
                QueriesSplitter.split("select 'a;b', 'it''s;'; select $$x;'y$$; select $f$ a;$$ $f$; select $1; select 'open  "));
        assertEquals(List.of(), QueriesSplitter.split("  "));
    }

    @Test
    void fileStatementsSpanLinesWithoutCommentsAndAnUnterminatedTailIsDropped(@TempDir Path dir) throws Exception {
        Path file = Files.writeString(dir.resolve("a.sql"), "-- header\nselect 1, -- one\n  2;\nselect 3;\nselect 4\n");
        List<String> queries = new ArrayList<>();
        QueriesSplitter.parseQueriesFromFile(file.toString()).forEachRemaining(queries::add);
        // In a file, comments are blanked and lines joined, so "select 1," and "2;" merge with
        // spaces between them; the last statement, which has no semicolon, is dropped.
        assertEquals(List.of("select 1,     2;", "select 3;"), queries);
    }
}
