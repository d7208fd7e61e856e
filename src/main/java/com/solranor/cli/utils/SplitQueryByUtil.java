/*
 * Recognises a @@SplitQueryBy directive line, checks its inputs and expands its INSERT statement
 * into one query per sub-range of a numeric, date or timestamp range. isSplitQueryBy pulls
 * instances, from, to, query and type out of the line into a caller's map.
 * validateAndPrepareSplitQueryInputs then resolves the from and to names through a second map of
 * values, checks them and writes the values back into the same map. getQueryRanges finally reads
 * that map and returns the split queries. The three calls must run in that order, because range
 * generation parses FROM and TO as values, not names. Validation failures print a message and
 * return false, while generation failures throw.
 */
package com.solranor.cli.utils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SplitQueryByUtil {
    /*
        Regex explanation (case-insensitive):

        ^\s* - start of text and whitespaces. * is a multiplier of 0 or more occurrences of a character to search
        @@\s*(splitqueryby(number|date|datetime|datetime2))\s+instances\s*=\s*(\d+)\s*,\s*from\s*=\s*([^,\n]+)\s*,\s*to\s*=\s*([^\n]+?)\s+([a-zA-Z].*[\s\S]*);?$
            "@@" prefix followed by optional whitespaces
            (splitqueryby(number|date|datetime|datetime2)) - directive name, group(1); type of a query, group(2)
            \s+instances\s*=\s*(\d+)\s* - whitespaces between "@@splitQueryBy" and name of a value, instances value that contains only [0-9] chars, group(3)
            ,\s*from\s*=\s*([^,\n]+)\s* - next value, from, that contains not empty value of any character except for commas and new lines, group(4)
            ,\s*to\s*=\s*([^\n]+?)\s+ - next value, to, that contains not empty value of any character except for new lines, group(5)
            ([a-zA-Z].*[\s\S]*);?$ - query itself, starting with a latin letter, with an optional trailing ';', group(6)
     */
    private static final Pattern SPLIT_QUERY_PATTERN = Pattern.compile(
            "^\\s*@@\\s*(splitqueryby(number|date|datetime|datetime2))\\s+instances\\s*=\\s*(\\d+)\\s*," +
                    "\\s*from\\s*=\\s*([^,\\n]+)\\s*,\\s*to\\s*=\\s*([^\\n]+?)\\s+([a-zA-Z].*[\\s\\S]*);?$", Pattern.CASE_INSENSITIVE);

    /**
     * Unchecked error thrown by the generator factory when the type is not one it can split.
     */
    public static class SplitQueryException extends RuntimeException {
        public SplitQueryException(String msg) {
            super(msg);
        }
    }

    /**
     * Shared patterns for the timestamp kinds; the xxxxx offset field reads and prints offsets
     * such as +05:30 and writes a zero offset as +00:00, not as Z.
     */
    private final static class DateTimeFormats {
        final static DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        final static DateTimeFormatter DATETIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
        final static DateTimeFormatter DATETIME2 = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSSSSS xxxxx");
    }

    /**
     * Keys of the inputs map that isSplitQueryBy fills and that the validator and generators read
     * and rewrite.
     */
    private final static class QueryParams {
        final static String FROM = "from";
        final static String TO = "to";
        final static String TYPE = "type";
        final static String QUERY = "query";
        final static String INSTANCES = "instances";
    }


    /**
     * One strategy per split type; an implementation takes the prepared inputs map and returns the
     * queries in range order.
     */
    private interface QueryRangeGenerator {
        List<QueryWithRange> generateRanges(Map<String, String> splitQueryByInputs);
    }

    /**
     * Matches the type case-insensitively, so Number, number or NUMBER as captured from the
     * directive all pick the numeric generator; the three timestamp kinds share one generator.
     */
    private static class QueryRangeGeneratorFactory {
        public static QueryRangeGenerator create(String type) {
            switch (type.toLowerCase()) {
                case "number":
                    return new NumberRangeGenerator();
                case "date":
                    // fall through
                case "datetime":
                    // fall through
                case "datetime2":
                    return new DateTimeRangeGenerator();
                default:
                    throw new SplitQueryException("Unsupported split type: " + type);
            }
        }
    }

    private static class NumberRangeGenerator implements QueryRangeGenerator {
        @Override
        public List<QueryWithRange> generateRanges(Map<String, String> splitQueryByInputs) {
            return getNumberRanges(splitQueryByInputs);
        }
    }

    /**
     * Passes the type on so getDateTimeRanges can choose between its date, millisecond and
     * nanosecond branches.
     */
    private static class DateTimeRangeGenerator implements QueryRangeGenerator {
        @Override
        public List<QueryWithRange> generateRanges(Map<String, String> splitQueryByInputs) {
            return getDateTimeRanges(splitQueryByInputs, splitQueryByInputs.get(QueryParams.TYPE));
        }
    }

    /**
     * Holds the variable values keyed by name (splitQueryMap) and the parsed directive
     * (splitQueryByInputs); only the second map is written to.
     */
    private static class SplitQueryValidator {
        private final Map<String, String> splitQueryMap;
        private final Map<String, String> splitQueryByInputs;


        public SplitQueryValidator(Map<String, String> splitQueryMap, Map<String, String> splitQueryByInputs) {
            this.splitQueryMap = splitQueryMap;
            this.splitQueryByInputs = splitQueryByInputs;
        }

        /**
         * Returns false at the first failing check, after printing why; the checks run in the
         * order instances, value formats, range, query. On success FROM and TO in the inputs map
         * hold values instead of the names they held before.
         */
        public boolean validate() {
            String splitType = splitQueryByInputs.get(QueryParams.TYPE);
            String fromTemplate = splitQueryByInputs.get(QueryParams.FROM);
            String toTemplate = splitQueryByInputs.get(QueryParams.TO);
            String query = splitQueryByInputs.get(QueryParams.QUERY);
            String instanceNum = splitQueryByInputs.get(QueryParams.INSTANCES);

            // The directive's from and to are names looked up in splitQueryMap; a name with no
            // entry yields null, which valueValidation reports as empty.
            String setResultFromValue = getFromValue(fromTemplate);
            String setResultToValue = getToValue(toTemplate);

            if (!validateInstance(instanceNum)) return false;
            if (!valuesValidation(setResultFromValue, setResultToValue, fromTemplate, toTemplate, splitType)) return false;
            if (!queryValidation(query, splitType)) return false;

            // Only the exact spelling DateTime2 is normalised; a value given at +02:00 is stored
            // as the same instant written at +00:00, so the generated ranges are in UTC.
            if ("DateTime2".equals(splitType)) {
                setResultFromValue = convertToUTC(setResultFromValue);
                setResultToValue = convertToUTC(setResultToValue);
            }

            // Replaces the names with the resolved values; getQueryRanges depends on this, since
            // it parses these entries directly.
            splitQueryByInputs.put(QueryParams.FROM, setResultFromValue);
            splitQueryByInputs.put(QueryParams.TO, setResultToValue);
            return true;
        }

        private String getFromValue(String fromTemplate) {
            String value = splitQueryMap.get(fromTemplate);
            return adjustDateTime2Value(value);
        }

        private String getToValue(String toTemplate) {
            String value = splitQueryMap.get(toTemplate);
            return adjustDateTime2Value(value);
        }

        /**
         * DATETIME2's lowercase offset field does not read the letter Z, so Z is rewritten to
         * +00:00 before any parsing of the value.
         */
        private String adjustDateTime2Value(String value) {
            if (value != null && "DateTime2".equals(splitQueryByInputs.get(QueryParams.TYPE))) {
                return value.replace("Z", "+00:00");
            }
            return value;
        }
    }


    /**
     * Entry point for the second step; if any check fails it returns false and leaves FROM and TO
     * holding the names.
     */
    public static boolean validateAndPrepareSplitQueryInputs(Map<String, String> splitQueryMap, Map<String, String> splitQueryByInputs) {
        SplitQueryValidator validator = new SplitQueryValidator(splitQueryMap, splitQueryByInputs);
        return validator.validate();
    }

    /**
     * Parsed as a double, so any positive number passes; with the directive's digits-only
     * instances text this rejects all-zero strings such as 0 or 00.
     */
    private static boolean validateInstance(String instanceNum){
        try {
            double value = Double.parseDouble(instanceNum);
            if (value > 0) {
                return true;
            }
        } catch (NumberFormatException ignore) {
            // fall through
        }

        System.out.println("instances should be greater than 0");
        return false;
    }


    /**
     * Reparses a DATETIME2 value and rewrites the same instant at offset +00:00, e.g.
     * 10:00:00.000000000 +02:00 becomes 08:00:00.000000000 +00:00 on the same day.
     */
    private static String convertToUTC(String value) {
        OffsetDateTime dateTime = OffsetDateTime.parse(value, DateTimeFormats.DATETIME2);
        return dateTime.withOffsetSameInstant(ZoneOffset.UTC).format(DateTimeFormats.DATETIME2);
    }

    /**
     * Short-circuits, so rangeCheck only parses values that already passed their format check, and
     * to is not checked when from fails.
     */
    private static boolean valuesValidation(String from, String to, String fromTemplateName, String toTemplateName,
                                            String splitType) {
        return valueValidation(from, fromTemplateName, splitType, "from")
                && valueValidation(to, toTemplateName, splitType, "to")
                && rangeCheck(from, to, splitType);
    }

    /**
     * Requires from strictly before to, so equal values fail with the same message. Only the
     * exact-case names Number, Date, DateTime and DateTime2 reach a comparison.
     */
    private static boolean rangeCheck(String from, String to, String splitType) {
        switch (splitType) {
            case "Number":
                if (!numberRangeCheck(from, to)) {
                    System.out.println("To value: " + to + " should be greater than from value: " + from);
                    return false;
                }
                break;
            case "Date":
                if (!dateRangeCheck(from, to)) {
                    System.out.println("To value: " + to + " should be greater than from value: " + from);
                    return false;
                }
                break;
            case "DateTime":
                if (!dateTimeRangeCheck(from, to)) {
                    System.out.println("To value: " + to + " should be greater than from value: " + from);
                    return false;
                }
                break;
            case "DateTime2":
                if (!dateTime2RangeCheck(from, to)){
                    System.out.println("To value: " + to + " should be greater than from value: " + from);
                    return false;
                }
                break;
            default:
                System.out.println("Unknown splitType: " + splitType);
                return false;
        }
        return true;
    }

    /**
     * Both values passed isNumber first, so they are integers here; BigDecimal keeps the
     * comparison exact at any size.
     */
    private static boolean numberRangeCheck(String from, String to) {
        try {
            BigDecimal fromNum = new BigDecimal(from);
            BigDecimal toNum = new BigDecimal(to);
            return fromNum.compareTo(toNum) < 0;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    private static boolean dateTime2RangeCheck(String from, String to) {
        try {
            OffsetDateTime fromDT = OffsetDateTime.parse(from, DateTimeFormats.DATETIME2);
            OffsetDateTime toDT = OffsetDateTime.parse(to, DateTimeFormats.DATETIME2);
            return fromDT.isBefore(toDT);
        } catch (DateTimeParseException ignored) {
            return false;
        }
    }

    private static boolean dateTimeRangeCheck(String from, String to) {
        try {
            LocalDateTime fromDT = LocalDateTime.parse(from, DateTimeFormats.DATETIME);
            LocalDateTime toDT = LocalDateTime.parse(to, DateTimeFormats.DATETIME);
            return fromDT.isBefore(toDT);
        } catch (DateTimeParseException ignored) {
            return false;
        }
    }

    /**
     * The default ISO parser reads the same yyyy-MM-dd shape that isDate checked.
     */
    private static boolean dateRangeCheck(String from, String to) {
        try {
            LocalDate fromDate = LocalDate.parse(from);
            LocalDate toDate = LocalDate.parse(to);
            return fromDate.isBefore(toDate);
        } catch (DateTimeParseException ignored) {
            return false;
        }
    }

    /**
     * A null from a name with no entry, or the two-character text backslash-N, counts as empty.
     */
    private static boolean valueValidation(String value, String templateName, String splitType, String direction) {
        if (value == null || "\\N".equals(value)) {
            System.out.println(direction + "=${" + templateName + "} value is empty!");
            return false;
        }

        switch (splitType) {
            case "Number":
                if (!isNumber(value)) {
                    System.out.println(templateName + ": " + value + " is not a number!");
                    return false;
                }
                break;
            case "Date":
                if (!isDate(value)) {
                    System.out.println(templateName + ": " + value + " is not a date (yyyy-MM-dd) format!");
                    return false;
                }
                break;
            case "DateTime":
                if (!isDateTime(value)) {
                    System.out.println(templateName + ": " + value + " is not a date time (yyyy-MM-dd HH:mm:ss.SSS) format!");
                    return false;
                }
                break;
            case "DateTime2":
                if (!isDateTime2(value)) {
                    System.out.println(templateName + ": " + value + " is not a date time with (yyyy-MM-dd HH:mm:ss.SSSSSSSSS xxxxx) format!");
                    return false;
                }
                break;
            default:
                System.out.println("Unknown splitType: " + splitType);
                return false;
        }

        return true;
    }

    /**
     * Accepts only statements starting with insert in any letter case.
     */
    private static boolean queryValidation(String query, String splitType) {
        if (!query.trim().toLowerCase().startsWith("insert")) {
            System.out.println("@@SplitQueryBy is supported only for insert statements");
            return false;
        }

        // Whitespace is removed and letters lowercased, so BETWEEN  ${from}   AND ${to} collapses
        // to between${from}and${to} and passes.
        String s = query.trim().toLowerCase().replaceAll("\\s", "");

        switch (splitType) {
            case "Number":
                if (!s.contains("between${from}and${to}")) {
                    System.out.println("@@SplitQueryBy must contains between ${from} and ${to}");
                    return false;
                }
                break;
            case "Date":
                // fall through
            case "DateTime":
                // fall through
            case "DateTime2":
                // The timestamp kinds need the placeholders inside single quotes, since the
                // generators substitute the values as bare text.
                if (!s.contains("between'${from}'and'${to}'")) {
                    System.out.println("@@SplitQueryBy must contains between '${from}' and '${to}'");
                    return false;
                }
                break;
            default:
                System.out.println("Unknown splitType: " + splitType);
                return false;
        }

        return true;
    }

    /**
     * Integers only: 10 passes, while 10.5 and 1e3 fail.
     */
    private static boolean isNumber(String str) {
        try {
            new BigInteger(str);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static boolean isDate(String str) {
        try {
            LocalDate.parse(str.trim(), DateTimeFormats.DATE);
            return true;
        } catch (DateTimeParseException e) {
            return false;
        }
    }

    /**
     * The text must match the whole DATETIME pattern, including exactly three fraction digits;
     * only whether parsing succeeds is used.
     */
    private static boolean isDateTime(String str) {
        try {
            LocalDate.parse(str.trim(), DateTimeFormats.DATETIME);
            return true;
        } catch (DateTimeParseException e) {
            return false;
        }
    }

    private static boolean isDateTime2(String str) {
        try {
            OffsetDateTime.parse(str.trim(), DateTimeFormats.DATETIME2);
            return true;
        } catch (DateTimeParseException e) {
            return false;
        }
    }

    public static boolean isSplitQueryBy(String sqlLine, Map<String, String> outResult) {
        Matcher match = SPLIT_QUERY_PATTERN.matcher(sqlLine);
        if (match.matches()) {
            String instances = match.group(3);
            String from = match.group(4).trim();
            String to = match.group(5).trim();
            String query = match.group(6).trim();
            String type = match.group(2);

            // Map.of takes no nulls, which holds because every group is required by the pattern.
            outResult.putAll(Map.of(
                    QueryParams.INSTANCES, instances,
                    QueryParams.FROM, from,
                    QueryParams.TO, to,
                    QueryParams.QUERY, query,
                    QueryParams.TYPE, type
            ));

            return true;

        } else {
            return false;
        }
    }

    /**
     * Expects inputs already prepared by validateAndPrepareSplitQueryInputs; a missing type throws
     * here, and an unknown one makes the factory throw SplitQueryException.
     */
    public static List<QueryWithRange> getQueryRanges(Map<String, String> splitQueryByInputs) {
        String type = splitQueryByInputs.get(QueryParams.TYPE);
        if (type == null) {
            throw new IllegalArgumentException("Missing 'type' in tempState: " + splitQueryByInputs);
        }

        QueryRangeGenerator generator = QueryRangeGeneratorFactory.create(type);

        return generator.generateRanges(splitQueryByInputs);
    }

    /**
     * Splits the inclusive integer range from..to into contiguous inclusive slices, working in
     * hundredths so a step can carry a fraction. Example from=1, to=10, instances=3: start=100,
     * end=1100, step=333, extra=1, giving 1-3, 4-6 and 7-10.
     */
    private static List<QueryWithRange> getNumberRanges(Map<String, String> splitQueryByInputs) {
        List<QueryWithRange> queries = new ArrayList<>();
        String sqlPart = splitQueryByInputs.get(QueryParams.QUERY);

        try {

            BigInteger fromNum = new BigInteger(splitQueryByInputs.get(QueryParams.FROM));
            BigInteger toNum = new BigInteger(splitQueryByInputs.get(QueryParams.TO));
            BigInteger instances = new BigInteger(splitQueryByInputs.get(QueryParams.INSTANCES));
            BigInteger hundred = BigInteger.valueOf(100);

            BigInteger start = fromNum.multiply(hundred);
            // Adding one makes end exclusive, so to itself lands in the last slice.
            BigInteger end = toNum.add(BigInteger.ONE).multiply(hundred);

            if (start.compareTo(end) >= 0) {
                throw new IllegalArgumentException("Invalid numeric range: " + splitQueryByInputs);
            }

            BigInteger step = end.subtract(start).divide(instances);

            // When a slice would be under one whole number, e.g. from=1, to=3, instances=5 gives
            // step 60, the step becomes one unit and instances drops to the span, here 3, giving
            // 1-1, 2-2 and 3-3.
            if (step.divide(hundred).equals(BigInteger.ZERO)) {
                step = hundred;
                instances = end.subtract(start).divide(hundred);
            }

            // Hundredths left over after instances full steps; they are added to the last slice
            // only.
            BigInteger extra = end.subtract(start).subtract(instances.multiply(step));

            // Stops at end minus extra, so exactly instances slices are made; in the example f
            // takes 100, 433 and 766 and stops at 1099.
            for (BigInteger f = start; f.compareTo(end.subtract(extra)) < 0; f = f.add(step)) {
                // Inclusive upper bound of the current range; the last range also takes the remainder
                BigInteger t = f.add(step).subtract(hundred);

                // True only for the last slice; in the example its t grows from 999 to 1000, which
                // prints as 10.
                if (f.add(step).compareTo(end.subtract(extra)) >= 0) {
                    t = t.add(extra);
                }

                // Converting f and t from BigIntegers to String for the query; rounding down, as
                // divide would round toward zero and give 0 to two ranges when the span holds it.
                String fromStr = f.subtract(f.mod(hundred)).divide(hundred).toString();
                String toStr = t.subtract(t.mod(hundred)).divide(hundred).toString();

                // String.replace swaps every occurrence of each placeholder.
                String queryWithRange = sqlPart.replace("${from}", fromStr)
                        .replace("${to}", toStr);
                queries.add(new QueryWithRange(queryWithRange, fromStr, toStr));
            }

        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid number range in: " + splitQueryByInputs, e);
        }

        return queries;
    }


    /**
     * Splits a date or timestamp range into contiguous slices; the timestamp branches end the last
     * slice exactly at to, and every other slice one unit before the next one starts.
     */
    private static List<QueryWithRange> getDateTimeRanges(Map<String, String> splitQueryByInputs, String name) {
        long DAY_MILLIS = 86_400_000L;

        List<QueryWithRange> queries = new ArrayList<>();
        String sqlPart = splitQueryByInputs.get(QueryParams.QUERY);
        String fromRaw = splitQueryByInputs.get(QueryParams.FROM);
        String toRaw = splitQueryByInputs.get(QueryParams.TO);
        int instances = Integer.parseInt(splitQueryByInputs.get(QueryParams.INSTANCES));
        String lower = name.toLowerCase();

        // datetime ends with time, datetime2 ends with time2 and date matches neither, so each
        // kind reaches its own branch.
        if (lower.endsWith("time")) {
            // The zone lets the formatter print an Instant, which has no calendar fields of its
            // own; millisecond values are read and written as UTC wall time.
            var formatter = DateTimeFormats.DATETIME.withZone(ZoneOffset.UTC);
            Instant from = LocalDateTime.parse(fromRaw, formatter).toInstant(ZoneOffset.UTC);
            Instant to = LocalDateTime.parse(toRaw, formatter).toInstant(ZoneOffset.UTC);

            long start = from.toEpochMilli();
            long end = to.toEpochMilli();

            long totalRange = end - start;
            // Caps the slices at one per millisecond, so a 5 ms range with instances=10 gives 5
            // slices.
            int count = (int) Math.min(instances, totalRange);

            if (count <= 0 || totalRange <= 0) {
                throw new IllegalArgumentException("Invalid datetime range or zero duration.");
            }

            long step = totalRange / count;
            long extra = totalRange - (step * count);

            for (int i = 0; i < count; i++) {
                long f = start + step * i;
                // Non-last slices end one millisecond before the next starts; the last ends at
                // start+step*count+extra, which is end. A 10000 ms range in 3 slices gives offsets
                // 0-3332, 3333-6665 and 6666-10000.
                long t = (start + step * (i + 1)) - (i < count - 1 ? 1 : -extra);
                if (t < f) t = f;

                String fromStr = formatter.format(Instant.ofEpochMilli(f));
                String toStr = formatter.format(Instant.ofEpochMilli(t));

                String query = sqlPart.replace("${from}", fromStr).replace("${to}", toStr);
                queries.add(new QueryWithRange(query, fromStr, toStr));
            }

        } else if (lower.endsWith("time2")) {
            var fromDateTime = OffsetDateTime.parse(fromRaw, DateTimeFormats.DATETIME2);
            var toDateTime = OffsetDateTime.parse(toRaw, DateTimeFormats.DATETIME2);

            Instant from = fromDateTime.toInstant();
            Instant to = toDateTime.toInstant();

            // Nanoseconds since the epoch in one long, so slicing runs at the full precision
            // DATETIME2 carries.
            long start = from.getEpochSecond() * 1_000_000_000L + from.getNano();
            long end = to.getEpochSecond() * 1_000_000_000L + to.getNano();
            long totalRange = end - start;
            int count = (int) Math.min(instances, totalRange);

            if (count <= 0 || totalRange <= 0) {
                throw new IllegalArgumentException("Invalid datetime range or zero duration.");
            }

            long step = totalRange / count;
            long extra = totalRange - (step * count);

            for (int i = 0; i < count; i++) {
                long f = start + step * i;
                long t = (start + step * (i + 1)) - (i < count - 1 ? 1 : -extra);
                if (t < f) t = f;

                // Splits the nanosecond count back into seconds and nano-of-second for Instant.
                var fromInst = Instant.ofEpochSecond(f / 1_000_000_000L, f % 1_000_000_000L);
                var toInst = Instant.ofEpochSecond(t / 1_000_000_000L, t % 1_000_000_000L);

                // Printed at +00:00, matching the UTC values the validator stored.
                var fromFormatted = fromInst.atOffset(ZoneOffset.UTC);
                var toFormatted = toInst.atOffset(ZoneOffset.UTC);

                String fromStr = DateTimeFormats.DATETIME2.format(fromFormatted);
                String toStr = DateTimeFormats.DATETIME2.format(toFormatted);

                String query = sqlPart.replace("${from}", fromStr).replace("${to}", toStr);
                queries.add(new QueryWithRange(query, fromStr, toStr));
            }

        } else {
            // Turns each date into its day number since the epoch; midnight UTC is a whole number
            // of days, so the round and divide by 10 yield that day.
            long start = Math.round((((double)LocalDate.parse(fromRaw).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli()
                / DAY_MILLIS) * 10)) / 10;

            long end = Math.round((((double)LocalDate.parse(toRaw).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli()
                / DAY_MILLIS) * 10)) / 10;

            // from and to are both included, so the span is end-start+1 days, and slices are
            // capped at one per day.
            long count = Math.min(instances, end - start + 1);
            // The step may be fractional; each bound is cut down to its day later. Days 0..9 with
            // instances=3 give step 3.333 and slices 0-2, 3-5 and 6-9.
            double step = (double) (end - start + 1) / count;

            for (int i = 0; i < count; i++) {
                double f = start + step * i;
                double t = (start - 1 + step * (i + 1));

                // Rounding then long division by 10 turns a day position into millis; toLocalDate
                // then drops the time of day, so 3.333 becomes day 3.
                long fromMillis = Math.round((f * DAY_MILLIS * 10)) / 10;
                long toMillis = Math.round((t * DAY_MILLIS * 10)) / 10;

                LocalDate fromDate = Instant.ofEpochMilli(fromMillis).atZone(ZoneOffset.UTC).toLocalDate();
                LocalDate toDate = Instant.ofEpochMilli(toMillis).atZone(ZoneOffset.UTC).toLocalDate();

                // LocalDate.toString prints yyyy-MM-dd, the same shape the validator accepted.
                String fromStr = fromDate.toString();
                String toStr = toDate.toString();

                String query = sqlPart.replace("${from}", fromStr).replace("${to}", toStr);
                queries.add(new QueryWithRange(query, fromStr, toStr));
            }
        }

        return queries;
    }

}
