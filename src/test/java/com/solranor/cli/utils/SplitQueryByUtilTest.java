/*
 * Tests the split-load directive in the order the program uses it. isSplitQueryBy parses the
 * directive into an inputs map, validateAndPrepareSplitQueryInputs checks that map against the
 * @@SetResult values and prints any error, and getQueryRanges turns the prepared inputs into one
 * filled insert per range. The validate and ranges helpers chain those steps, reading errors from
 * what was printed.
 */
package com.solranor.cli.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solranor.cli.Cli;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class SplitQueryByUtilTest {
    private static final String NUMBER_QUERY = "insert into t select * from s where id between ${from} and ${to};";
    private static final String DATE_QUERY = "insert into t select * from s where d between '${from}' and '${to}';";

    /** Parses and validates a directive against the @@SetResult values; returns what it printed. */
    private static String validate(Map<String, String> inputs, String directive, String... setResult) throws Exception {
        assertTrue(SplitQueryByUtil.isSplitQueryBy(directive, inputs), directive);
        Map<String, String> values = new HashMap<>();
        // setResult holds alternating names and values, stored the way @@SetResult would have
        // stored them.
        for (int i = 0; i < setResult.length; i += 2) {
            values.put(setResult[i], setResult[i + 1]);
        }
        return Cli.printed(() -> SplitQueryByUtil.validateAndPrepareSplitQueryInputs(values, inputs)).trim();
    }

    private static List<String> ranges(String directive, String from, String to) throws Exception {
        Map<String, String> inputs = new HashMap<>();
        // Any printed text means validation failed, so ranges first requires that nothing was
        // printed.
        assertEquals("", validate(inputs, directive, "v[0].a", from, "v[0].b", to));
        return SplitQueryByUtil.getQueryRanges(inputs).stream().map(r -> r.getFrom() + "|" + r.getTo()).collect(Collectors.toList());
    }

    @Test
    void directiveIsParsedIntoItsParts() throws Exception {
        Map<String, String> inputs = new HashMap<>();
        // Spaces around "@@", "=" and "," and a newline before the query are all accepted; the
        // type is the suffix after SplitQueryBy, and the query is kept as written.
        assertTrue(SplitQueryByUtil.isSplitQueryBy(" @@ SplitQueryByDateTime2 instances = 4 , from = v[0].a , to = v[0].b\n" + DATE_QUERY, inputs));
        assertEquals(Map.of("instances", "4", "from", "v[0].a", "to", "v[0].b", "type", "DateTime2", "query", DATE_QUERY), inputs);

        inputs.clear();
        // An unknown type or a negative instance count is rejected at parsing and leaves inputs
        // empty.
        assertFalse(SplitQueryByUtil.isSplitQueryBy("@@SplitQueryByHour instances=4, from=v[0].a, to=v[0].b " + DATE_QUERY, inputs));
        assertFalse(SplitQueryByUtil.isSplitQueryBy("@@SplitQueryByNumber instances=-1, from=v[0].a, to=v[0].b " + NUMBER_QUERY, inputs));
        assertTrue(inputs.isEmpty());
    }

    @Test
    void eachMistakePrintsItsMessage() throws Exception {
        String number = "@@SplitQueryByNumber instances=%s, from=v[0].a, to=v[0].b %s";
        String date = "@@SplitQueryBy%s instances=2, from=v[0].a, to=v[0].b " + DATE_QUERY;
        // Zero instances get through parsing but fail validation.
        assertEquals("instances should be greater than 0", validate(new HashMap<>(), String.format(number, "0", NUMBER_QUERY), "v[0].a", "1", "v[0].b", "5"));
        // A name missing from the values, and a value of \N, both count as empty.
        assertEquals("from=${v[0].a} value is empty!", validate(new HashMap<>(), String.format(number, "2", NUMBER_QUERY), "v[0].b", "5"));
        assertEquals("to=${v[0].b} value is empty!", validate(new HashMap<>(), String.format(number, "2", NUMBER_QUERY), "v[0].a", "1", "v[0].b", "\\N"));
        // Each type checks its own format: Number wants a whole number, Date yyyy-MM-dd, DateTime
        // milliseconds, and DateTime2 nanoseconds with an offset.
        assertEquals("v[0].a: 1.5 is not a number!", validate(new HashMap<>(), String.format(number, "2", NUMBER_QUERY), "v[0].a", "1.5", "v[0].b", "5"));
        assertEquals("v[0].a: 2024/01/01 is not a date (yyyy-MM-dd) format!", validate(new HashMap<>(), String.format(date, "Date"), "v[0].a", "2024/01/01", "v[0].b", "2024-01-05"));
        assertEquals("v[0].b: 2024-01-05 is not a date time (yyyy-MM-dd HH:mm:ss.SSS) format!",
                validate(new HashMap<>(), String.format(date, "DateTime"), "v[0].a", "2024-01-01 00:00:00.000", "v[0].b", "2024-01-05"));
        assertEquals("v[0].a: 2024-01-01 00:00:00.000 is not a date time with (yyyy-MM-dd HH:mm:ss.SSSSSSSSS xxxxx) format!",
                validate(new HashMap<>(), String.format(date, "DateTime2"), "v[0].a", "2024-01-01 00:00:00.000", "v[0].b", "2024-01-05"));
        // to must be strictly greater than from, so equal values fail.
        assertEquals("To value: 5 should be greater than from value: 5", validate(new HashMap<>(), String.format(number, "2", NUMBER_QUERY), "v[0].a", "5", "v[0].b", "5"));
        assertEquals("To value: 2024-01-01 should be greater than from value: 2024-01-02",
                validate(new HashMap<>(), String.format(date, "Date"), "v[0].a", "2024-01-02", "v[0].b", "2024-01-01"));
        // The query must be an insert holding the between clause, quoted for date types and
        // unquoted for numbers, so a date query under Number fails, as does an unquoted one under
        // Date.
        assertEquals("@@SplitQueryBy is supported only for insert statements",
                validate(new HashMap<>(), String.format(number, "2", "delete from t where id between ${from} and ${to};"), "v[0].a", "1", "v[0].b", "5"));
        assertEquals("@@SplitQueryBy must contains between ${from} and ${to}",
                validate(new HashMap<>(), String.format(number, "2", DATE_QUERY), "v[0].a", "1", "v[0].b", "5"));
        assertEquals("@@SplitQueryBy must contains between '${from}' and '${to}'",
                validate(new HashMap<>(), String.format(date, "Date").replace("'", ""), "v[0].a", "2024-01-01", "v[0].b", "2024-01-05"));
    }

    @Test
    void numberRangesGiveTheRemainderToTheLastAndFallBackToOneNumberEach() throws Exception {
        Map<String, String> inputs = new HashMap<>();
        // For 1 to 10 in 3 instances, 10 values / 3 gives 3 per range and the 1 left over goes to
        // the last range, 7 to 10; in the first query ${from} and ${to} become 1 and 3.
        validate(inputs, "@@SplitQueryByNumber instances=3, from=v[0].a, to=v[0].b " + NUMBER_QUERY, "v[0].a", "1", "v[0].b", "10");
        List<QueryWithRange> ranges = SplitQueryByUtil.getQueryRanges(inputs);
        assertEquals("insert into t select * from s where id between 1 and 3;", ranges.get(0).getQuery());
        assertEquals(List.of("1|3", "4|6", "7|10"), ranges.stream().map(r -> r.getFrom() + "|" + r.getTo()).collect(Collectors.toList()));
        // With fewer values than instances, 2 values and 5 instances, each value gets its own
        // range, so only two ranges come back.
        assertEquals(List.of("1|1", "2|2"), ranges("@@SplitQueryByNumber instances=5, from=v[0].a, to=v[0].b " + NUMBER_QUERY, "1", "2"));
        // across zero, 0 falls in one range only
        assertEquals(List.of("-2|-2", "-1|-1", "0|1"), ranges("@@SplitQueryByNumber instances=3, from=v[0].a, to=v[0].b " + NUMBER_QUERY, "-2", "1"));
    }

    @Test
    void dateAndDateTimeRanges() throws Exception {
        String date = "@@SplitQueryBy%s instances=3, from=v[0].a, to=v[0].b " + DATE_QUERY;
        // Dates split over days like numbers: the ten days 1 to 10 give 3, 3 and 4, and two days
        // over three instances fall back to one day each.
        assertEquals(List.of("2024-01-01|2024-01-03", "2024-01-04|2024-01-06", "2024-01-07|2024-01-10"),
                ranges(String.format(date, "Date"), "2024-01-01", "2024-01-10"));
        assertEquals(List.of("2024-01-01|2024-01-01", "2024-01-02|2024-01-02"), ranges(String.format(date, "Date"), "2024-01-01", "2024-01-02"));
        // DateTime splits over milliseconds: 0 to 10 is 11 values, 3 per range with 2 left over,
        // so the last range runs from 6 to 10.
        assertEquals(List.of("2024-01-01 00:00:00.000|2024-01-01 00:00:00.002", "2024-01-01 00:00:00.003|2024-01-01 00:00:00.005",
                "2024-01-01 00:00:00.006|2024-01-01 00:00:00.010"), ranges(String.format(date, "DateTime"), "2024-01-01 00:00:00.000", "2024-01-01 00:00:00.010"));
    }

    @Test
    void dateTime2ValuesAreTakenToUtcFirst() throws Exception {
        // 10:00 at +02:00 is 08:00 UTC and Z is already UTC, so the span is 0 to 10 nanoseconds,
        // 11 values; two instances get 5 each with the extra one going last, giving 0 to 4 and 5
        // to 10, printed at +00:00.
        assertEquals(List.of("2024-01-01 08:00:00.000000000 +00:00|2024-01-01 08:00:00.000000004 +00:00",
                        "2024-01-01 08:00:00.000000005 +00:00|2024-01-01 08:00:00.000000010 +00:00"),
                ranges("@@SplitQueryByDateTime2 instances=2, from=v[0].a, to=v[0].b " + DATE_QUERY,
                        "2024-01-01 10:00:00.000000000 +02:00", "2024-01-01 08:00:00.000000010 Z"));
    }
}
