/*
 * Tests that WordCompleter's candidates take their case from the first letter typed. A backslash
 * or empty word keeps the casing of the previous call, so the test's call order matters.
 */
package com.solranor.cli.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.jline.reader.Candidate;
import org.jline.reader.impl.DefaultParser;
import org.junit.jupiter.api.Test;

class WordCompleterTest {
    private final WordCompleter completer = new WordCompleter();

    private List<String> complete(String word) {
        DefaultParser parser = new DefaultParser();
        // With no escape characters, the parser keeps a typed backslash in the word instead of
        // treating it as an escape.
        parser.setEscapeChars(null);
        List<Candidate> candidates = new ArrayList<>();
        // Parsing with the cursor at the end makes the whole input the word being completed; no
        // line reader is passed.
        completer.complete(null, parser.parse(word, word.length()), candidates);
        return candidates.stream().map(Candidate::value).collect(Collectors.toList());
    }

    @Test
    void candidatesFollowTheCaseOfTheFirstLetterAndKeepItForBackslashes() {
        assertEquals(List.of("SELECT", "SET"), complete("SE"));
        // Only the first letter counts: "sE" still gives lower case.
        assertEquals(List.of("select", "set"), complete("sE"));
        // a backslash gives every word, in the casing chosen last
        assertEquals(List.of("create", "insert", "delete", "from", "drop", "group by", "\\q", "\\c", "select", "set",
                "truncate", "table", "where", "order by", "\\quit", "\\connect"), complete("\\"));
        // Sets upper case, which the empty word then inherits.
        complete("T");
        assertEquals(List.of("CREATE", "INSERT", "DELETE", "FROM", "DROP", "GROUP BY", "\\q", "\\c", "SELECT", "SET",
                "TRUNCATE", "TABLE", "WHERE", "ORDER BY", "\\quit", "\\connect"), complete(""));
    }
}
