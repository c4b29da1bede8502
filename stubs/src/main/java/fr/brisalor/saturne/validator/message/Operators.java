/* Stand-in for the engine API (fr.brisalor.saturne), which no registry serves: only the members the project calls. */
package fr.brisalor.saturne.validator.message;

import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageField;
import fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * The rules' operators. Fields are compared by their values. An absent operand (null, or a field
 * with no value) makes every comparison false, neq included; so do two values that cannot be
 * compared. Numbers compare by value whatever their scale; a number and a text compare as numbers
 * when the text is one.
 */
public final class Operators {

    private Operators() {
    }

    public static boolean eq(Object left, Object right) {
        Integer c = compare(left, right);
        return c != null && c == 0;
    }

    public static boolean neq(Object left, Object right) {
        Integer c = compare(left, right);
        return c != null && c != 0;
    }

    public static boolean lt(Object left, Object right) {
        Integer c = compare(left, right);
        return c != null && c < 0;
    }

    public static boolean le(Object left, Object right) {
        Integer c = compare(left, right);
        return c != null && c <= 0;
    }

    public static boolean gt(Object left, Object right) {
        Integer c = compare(left, right);
        return c != null && c > 0;
    }

    public static boolean ge(Object left, Object right) {
        Integer c = compare(left, right);
        return c != null && c >= 0;
    }

    /** Whether the value equals (as eq) one of the values; false when it is absent. */
    public static boolean in(Object value, Collection<?> values) {
        for (Object candidate : values) {
            if (eq(value, candidate)) {
                return true;
            }
        }
        return false;
    }

    /** Whether every non-null item satisfies the predicate; true when there is none. */
    public static <T> boolean every(Iterable<? extends T> items, Predicate<? super T> predicate) {
        for (T item : items) {
            if (item != null && !predicate.test(item)) {
                return false;
            }
        }
        return true;
    }

    /** The single-item form: true for null. */
    public static boolean every(IMessageBlock item, Predicate<? super IMessageBlock> predicate) {
        return item == null || predicate.test(item);
    }

    /** The single-item form: true for null. */
    public static boolean every(IMessageFieldAlphanum<?> item, Predicate<? super IMessageFieldAlphanum> predicate) {
        return item == null || predicate.test(item);
    }

    /** Whether a non-null item satisfies the predicate; false when there is none. */
    public static <T> boolean some(Iterable<? extends T> items, Predicate<? super T> predicate) {
        for (T item : items) {
            if (item != null && predicate.test(item)) {
                return true;
            }
        }
        return false;
    }

    /** The single-item form: false for null. */
    public static boolean some(IMessageBlock item, Predicate<? super IMessageBlock> predicate) {
        return item != null && predicate.test(item);
    }

    /** The single-item form: false for null. */
    public static boolean some(IMessageFieldAlphanum<?> item, Predicate<? super IMessageFieldAlphanum> predicate) {
        return item != null && predicate.test(item);
    }

    /** Binds the value to the function's parameter: {@code function.apply(value)}. */
    public static <T, R> R let(T value, Function<? super T, ? extends R> function) {
        return function.apply(value);
    }

    /** The sign of left - right, or null when an operand is absent or the two do not compare. */
    private static Integer compare(Object left, Object right) {
        Object l = value(left);
        Object r = value(right);
        if (l == null || r == null) {
            return null;
        }
        if (l instanceof Number || r instanceof Number) {
            BigDecimal ln = number(l);
            BigDecimal rn = number(r);
            return ln == null || rn == null ? null : Integer.signum(ln.compareTo(rn));
        }
        if (l instanceof Date && r instanceof Date) {
            return Integer.signum(((Date) l).compareTo((Date) r));
        }
        if (l instanceof String && r instanceof String) {
            return Integer.signum(((String) l).compareTo((String) r));
        }
        if (l instanceof Boolean && r instanceof Boolean) {
            return Integer.signum(((Boolean) l).compareTo((Boolean) r));
        }
        return null;
    }

    private static Object value(Object operand) {
        return operand instanceof IMessageField ? ((IMessageField<?>) operand).getValue() : operand;
    }

    private static BigDecimal number(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number || value instanceof String) {
            try {
                return new BigDecimal(value.toString());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
