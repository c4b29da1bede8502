/* Stand-in for the engine API (fr.brisalor.saturne), which no registry serves: only the members the project calls. */
package fr.brisalor.saturne.dsl.runtime;

import fr.brisalor.saturne.api.model.access.StandardAccessor;
import fr.brisalor.saturne.validator.message.MessageElementFactory;
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageField;
import fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum;
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The rules' built-in functions. A field stands for its text (a date field for its ddMMyyyy
 * text) or its value; an absent operand (null, or a field with no value) gives null, or false for
 * a test. Positions are 1-based (start, length) and are clamped to the text.
 */
public final class BuiltinFunctions {

    private static final String DATASOURCES = "n4ds/dsn/p03v01/all/datasources/";

    /** The values of each referential column, by "file#column". */
    private static final Map<String, Set<String>> COLUMNS = new ConcurrentHashMap<>();

    private BuiltinFunctions() {
    }

    /**
     * Whether the element is present: a field with a value, a block, or an iterable holding a
     * present element. Null is absent.
     */
    public static boolean isPresent(Object element) {
        if (element instanceof IMessageField) {
            return ((IMessageField<?>) element).getValue() != null;
        }
        if (element instanceof Iterable) {
            for (Object item : (Iterable<?>) element) {
                if (isPresent(item)) {
                    return true;
                }
            }
            return false;
        }
        return element instanceof IMessageBlock;
    }

    public static boolean isAbsent(Object element) {
        return !isPresent(element);
    }

    /**
     * Whether the value is in a column of a referential table: refId is "csv://NAME#column", the
     * column 1-based, the table the ';'-separated UTF-8 file NAME(.csv) of the datasources folder,
     * its first line a header. An absent value gives false; a missing table throws.
     */
    public static boolean isInExternalRef(StandardAccessor accessor, String refId, Object value) {
        int hash = refId.lastIndexOf('#');
        if (!refId.startsWith("csv://") || hash < 0) {
            throw new IllegalArgumentException("Not a referential id: " + refId);
        }
        String file = refId.substring("csv://".length(), hash);
        String fileName = file.endsWith(".csv") ? file : file + ".csv";
        int column = Integer.parseInt(refId.substring(hash + 1));
        String text = text(value);
        if (text == null) {
            return false;
        }
        return COLUMNS.computeIfAbsent(fileName + "#" + column, k -> column(fileName, column)).contains(text);
    }

    /** Whether the whole text matches the regular expression. */
    public static boolean matchesString(Object text, String regex) {
        String s = text(text);
        return s != null && s.matches(regex);
    }

    public static boolean startsWith(Object text, String prefix) {
        String s = text(text);
        return s != null && s.startsWith(prefix);
    }

    /** The part of the text from 1-based start, of that length, clamped to the text. */
    public static String substring(Object text, BigDecimal start, BigDecimal length) {
        String s = text(text);
        if (s == null) {
            return null;
        }
        int from = Math.min(Math.max(start.intValue() - 1, 0), s.length());
        int to = Math.min(Math.max(from + length.intValue(), from), s.length());
        return s.substring(from, to);
    }

    /** The number written by the digits substring gives, or null when they are not all digits. */
    public static BigDecimal digitStr(Object text, BigDecimal start, BigDecimal length) {
        String digits = substring(text, start, length);
        return digits == null || !digits.matches("\\d+") ? null : new BigDecimal(digits);
    }

    /** digitStr on the plain digits of a number. */
    public static BigDecimal digit(Object number, BigDecimal start, BigDecimal length) {
        Object value = number instanceof IMessageField ? ((IMessageField<?>) number).getValue() : number;
        return value == null ? null : digitStr(new BigDecimal(value.toString()).abs().toPlainString(), start, length);
    }

    public static BigDecimal stringLength(Object text) {
        String s = text(text);
        return s == null ? null : BigDecimal.valueOf(s.length());
    }

    /** The two texts joined; an absent one counts as empty text. */
    public static String concat(Object left, Object right) {
        String l = text(left);
        String r = text(right);
        return (l == null ? "" : l) + (r == null ? "" : r);
    }

    /** The number a text writes, or null. */
    public static BigDecimal doubleFromStr(Object text) {
        String s = text(text);
        if (s == null) {
            return null;
        }
        try {
            return new BigDecimal(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The text of the first present field, or null. */
    public static String firstAlphaNum(Iterable<?> fields) {
        for (Object field : fields) {
            String s = text(field);
            if (s != null) {
                return s;
            }
        }
        return null;
    }

    public static String getValueOfMessageFieldAlphanum(IMessageFieldAlphanum<?> field) {
        return field == null ? null : field.getValue();
    }

    public static Date getValueOfMessageFieldDate(IMessageFieldDate field) {
        return field == null ? null : field.getValue();
    }

    public static Date lastDayOfMonth(Object date) {
        LocalDate d = localDate(date);
        return d == null ? null : date(d.withDayOfMonth(d.lengthOfMonth()));
    }

    public static Date firstDayOfMonth(Object date) {
        LocalDate d = localDate(date);
        return d == null ? null : date(d.withDayOfMonth(1));
    }

    public static Date dayAfter(Object date) {
        LocalDate d = localDate(date);
        return d == null ? null : date(d.plusDays(1));
    }

    public static Date addDays(Object date, BigDecimal days) {
        LocalDate d = localDate(date);
        return d == null ? null : date(d.plusDays(days.longValue()));
    }

    public static Date subDays(Object date, BigDecimal days) {
        LocalDate d = localDate(date);
        return d == null ? null : date(d.minusDays(days.longValue()));
    }

    /** The date that many months later, on the month's last day when the day does not exist. */
    public static Date addMonths(Object date, BigDecimal months) {
        LocalDate d = localDate(date);
        return d == null ? null : date(d.plusMonths(months.longValue()));
    }

    /** The date of a ddMMyyyy text, or null. */
    public static Date dateFromString(String text) {
        return MessageElementFactory.parseDate(text);
    }

    /** The date's month and year, MMyyyy. */
    public static String monthAndYear(Object date) {
        LocalDate d = localDate(date);
        return d == null ? null : String.format(Locale.ROOT, "%02d%04d", d.getMonthValue(), d.getYear());
    }

    /** The date's month, MM. */
    public static String month(Object date) {
        LocalDate d = localDate(date);
        return d == null ? null : String.format(Locale.ROOT, "%02d", d.getMonthValue());
    }

    public static BigDecimal yearFromDate(Object date) {
        LocalDate d = localDate(date);
        return d == null ? null : BigDecimal.valueOf(d.getYear());
    }

    /** Whether both dates are in the same month of the same year. */
    public static boolean sameMonth(Object date1, Object date2) {
        LocalDate d1 = localDate(date1);
        LocalDate d2 = localDate(date2);
        return d1 != null && d2 != null && d1.getYear() == d2.getYear() && d1.getMonth() == d2.getMonth();
    }

    /** Whether the two periods, bounds included, share a day; false when a bound is absent. */
    public static boolean overlapPeriod(Object start1, Object end1, Object start2, Object end2) {
        LocalDate s1 = localDate(start1);
        LocalDate e1 = localDate(end1);
        LocalDate s2 = localDate(start2);
        LocalDate e2 = localDate(end2);
        return s1 != null && e1 != null && s2 != null && e2 != null && !s1.isAfter(e2) && !s2.isAfter(e1);
    }

    /** The number of days from date1 to date2 (negative when date2 is earlier). */
    public static BigDecimal diffDate(Object date1, Object date2) {
        LocalDate d1 = localDate(date1);
        LocalDate d2 = localDate(date2);
        return d1 == null || d2 == null ? null : BigDecimal.valueOf(ChronoUnit.DAYS.between(d1, d2));
    }

    /** The text of a String, or of a field with a value; null otherwise. */
    private static String text(Object value) {
        if (value instanceof IMessageField) {
            IMessageField<?> field = (IMessageField<?>) value;
            return field.getValue() == null ? null : field.getValueAsString();
        }
        return value == null ? null : value.toString();
    }

    /** The local day of a Date, or of a field whose value is one; null otherwise. */
    private static LocalDate localDate(Object value) {
        Object v = value instanceof IMessageField ? ((IMessageField<?>) value).getValue() : value;
        if (!(v instanceof Date)) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime((Date) v);
        return LocalDate.of(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
    }

    /** Midnight, local time, of that day: the same instant a ddMMyyyy field holds. */
    private static Date date(LocalDate day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        return calendar.getTime();
    }

    /** The values of a 1-based column of a referential table, read once. */
    private static Set<String> column(String fileName, int column) {
        String path = DATASOURCES + fileName;
        InputStream in = BuiltinFunctions.class.getClassLoader().getResourceAsStream(path);
        if (in == null) {
            throw new IllegalStateException("Referential table not found on the class path: " + path);
        }
        Set<String> values = new HashSet<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            reader.readLine();
            String line;
            while ((line = reader.readLine()) != null) {
                String[] row = line.split(";", -1);
                if (column >= 1 && column <= row.length) {
                    values.add(row[column - 1]);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read referential table " + path, e);
        }
        return values;
    }
}
