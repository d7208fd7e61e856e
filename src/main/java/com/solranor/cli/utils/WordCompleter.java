/*
 * Supplies tab completion from a fixed list of SQL keywords and backslash commands, cased to match
 * the first letter typed. The list keeps the casing of the previous call and is recased on each
 * completion that needs it.
 */
package com.solranor.cli.utils;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jline.reader.Candidate;
import org.jline.reader.Completer;
import org.jline.reader.LineReader;
import org.jline.reader.ParsedLine;

public class WordCompleter implements Completer {
    /**
     * complete replaces this with a recased copy, so its casing carries over between calls.
     */
    private List<String> words = Arrays.asList(
            "CREATE",
            "INSERT",
            "DELETE",
            "FROM",
            "DROP",
            "GROUP BY",
            "\\q",
            "\\c",
            "SELECT",
            "SET",
            "TRUNCATE",
            "TABLE",
            "WHERE",
            "ORDER BY",
            "\\quit",
            "\\connect"
    );
    @Override
    public void complete(LineReader lineReader, ParsedLine parsedLine, List<Candidate> candidates) {
        String wordToComplete = null;
        // A blank or missing word leaves wordToComplete null, so every entry is offered.
        if (parsedLine.word() != null && !StringUtils.isBlank(parsedLine.word())){
            // Any other first character, such as a backslash, also leaves wordToComplete null, so
            // no filtering happens here.
            if (Character.isLowerCase(parsedLine.word().charAt(0))) {
                wordToComplete = parsedLine.word().toLowerCase();
                words = words.stream().map(String::toLowerCase).collect(Collectors.toList());
            } else if (Character.isUpperCase(parsedLine.word().charAt(0))) {
                wordToComplete = parsedLine.word().toUpperCase();
                // Backslash commands keep their lowercase spelling when the list is uppercased.
                words = words.stream().map(s -> s.startsWith("\\") ? s : s.toUpperCase()).collect(Collectors.toList());
            }
        }
        for (String word : words) {
            if (wordToComplete != null) {
                if (!word.startsWith(wordToComplete)) {
                    continue;
                }
            }
            // Value and display text are the same word, and the final true marks the candidate as
            // complete.
            candidates.add(
                    new Candidate(
                            word,
                            word,
                            null,
                            null,
                            null,
                            null,
                            true
                    )
            );
        }
    }
}
