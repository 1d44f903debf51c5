/*
 * Collects small helpers: null-tolerant equality and comparison, joining of iterators or iterables
 * into delimited strings, a few string trims and counts, and assertion helpers. The assertion
 * helpers come in two kinds. require and check run a Java assert, which throws only when
 * assertions are enabled; otherwise they write the message and the current stack trace to the
 * failed-assertions log and return. The Strict variants always throw: IllegalArgumentException for
 * require and IllegalStateException for check. Every joinStrings overload ends in the iterator
 * form that takes an append callback.
 */
package ru.lanbetor.svace.util;

import java.io.PrintStream;
import java.util.Iterator;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Supplier;

import ru.lanbetor.svace.log.StdLogs;

/**
 * Simple function that are too simple to include in another class
 */
public class ShorthandUtils {

	public static <T> boolean equalsOrNull(final T m1, final T m2) {
		// Two nulls are equal and one null is not; otherwise the identity test short-cuts before
		// equals is called.
		if (m1 == null || m2 == null) {
			return m1 == m2;
		}
		if (m1 == m2) {
			return true;
		}
		return m1.equals(m2);
	}

	public static <T> boolean equalsAndNotNull(final T m1, final T m2) {
		// Unlike equalsOrNull, two nulls give false here.
		if (m1 == null || m2 == null) {
			return false;
		}
		return m1.equals(m2);
	}

	public static <T extends Comparable<T>> int compareOrNull(final T m1, final T m2) {
		// Nulls sort before any non-null value, and two nulls compare as 0.
		if (m1 == null) {
			return m2 == null ? 0 : -1;
		}
		if (m2 == null) {
			return 1;
		}
		return m1.compareTo(m2);
	}

	/**
	 * XXX: too much generic. Require type as a param
	 */
	public static <T> boolean equalsImplementer(final T a, final Object b, final BiPredicate<T, T> pred) {
		// a must not be null, since its class is read below whenever b is a different non-null
		// reference.
		if (a == b) {
			return true;
		}
		if (b == null) {
			return false;
		}
		// Classes must match exactly, so a subclass instance is never equal; this match is also
		// what the cast below relies on.
		if (!a.getClass().equals(b.getClass())) {
			return false;
		}
		T bb = (T) b;
		return pred.test(a, bb);
	}

	public static String getEmptyIfNull(final String str) {
		return str == null ? "" : str;
	}

	public static <T> String joinStrings(final Iterator<T> vals, final BiConsumer<StringBuilder, T> appendVal,
			final String delimiter) {
		// An empty input gives the empty string.
		if (!vals.hasNext()) {
			return "";
		}
		StringBuilder res = new StringBuilder();
		// The first value is added without a delimiter, and each later value is preceded by one.
		// For example, a, b and c joined with ", " give "a, b, c".
		appendVal.accept(res, vals.next());
		while (vals.hasNext()) {
			appendVal.accept(res.append(delimiter), vals.next());
		}
		return res.toString();
	}

	public static <T> String joinStrings(final Iterable<T> vals, final BiConsumer<StringBuilder, T> appendVal,
			final String delimiter) {
		return joinStrings(vals.iterator(), appendVal, delimiter);
	}

	public static <T> String joinStrings(final Iterator<T> vals, final String delimiter) {
		// StringBuilder::append resolves to append(Object), so each value is rendered as
		// String.valueOf would render it, with null shown as "null".
		return joinStrings(vals, StringBuilder::append, delimiter);
	}

	public static <T> String joinStrings(final Iterable<T> vals, final String delimiter) {
		return joinStrings(vals.iterator(), delimiter);
	}

	/**
	 * Convert iterator over T to iterator over String and then join this iterator.
	 */
	public static <T> String joinStrings(final Iterator<T> vals, final Function<T, String> transform,
			final String delimiter) {
		// Wraps vals lazily, so transform runs on each element only when the join pulls it.
		final var transformedVals = new Iterator<String>() {
			@Override
			public String next() {
				return transform.apply(vals.next());
			}

			@Override
			public boolean hasNext() {
				return vals.hasNext();
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
		return joinStrings(transformedVals, delimiter);
	}

	public static <T> String joinStrings(final Iterable<T> vals, final Function<T, String> transform,
			final String delimiter) {
		return joinStrings(vals.iterator(), transform, delimiter);
	}

	/**
	 * Remove one layer of double quotes if any, do nothing if no
	 */
	public static String ignoreQuotes(String str) {
		require(str != null);
		// Strings of length 0 or 1 are returned as is, so a lone quote character is not stripped.
		if (str.length() <= 1) {
			return str;
		}
		if (!(str.charAt(0) == '"' && str.charAt(str.length() - 1) == '"')) {
			return str;
		}
		// Removes only the outer pair. A quoted a becomes a, and a string of just two quotes
		// becomes the empty string.
		return str.substring(1, str.length() - 1);
	}

	/**
	 * split string by char and return prefix substring, or return whole string if delimiter is not present in str
	 */
	public static String trimEnd(final String str, final char trimAfter) {
		int pos = str.indexOf(trimAfter);
		// Cuts at the first occurrence of the character, so a.b.c with '.' gives a.
		return pos >= 0 ? str.substring(0, pos) : str;
	}

	public static String formatAsOrdinalNumber(int n) {
		require(n >= 0);
		switch (n) {
			// Position 0 is treated as the implicit this argument. From 4 upward the number just
			// gets "th" appended, so 4 gives 4th.
			case 0: return "implicit 'this'";
			case 1: return "1st";
			case 2: return "2nd";
			case 3: return "3rd";
			default: return n + "th";
		}
	}

	public static int numberOfChars(final String str, final char character) {
		int num = 0;
		int len = str.length();
		for (int i = 0; i < len; ++i) {
			if (character == str.charAt(i)) {
				++num;
			}
		}
		return num;
	}

	public static void require(final boolean cond, final String assertionMsg) {
		// With assertions enabled this throws AssertionError and the logging below is not reached.
		// Otherwise the failure is logged and execution continues.
		assert cond : assertionMsg;
		if (!cond) {
			PrintStream log = StdLogs.FailedAssertionsLog.getLogStream();

			log.println("Failed assertion: " + assertionMsg);
			log.println(stackTraceToString(Thread.currentThread().getStackTrace()));
		}
	}

	public static void require(final boolean cond, final Supplier<String> assertionMsgGen) {
		// The supplier runs only when cond is false, so building the message costs nothing when
		// the check passes.
		assert cond : assertionMsgGen.get();
		if (!cond) {
			PrintStream log = StdLogs.FailedAssertionsLog.getLogStream();

			log.println("Failed assertion: " + assertionMsgGen.get());
			log.println(stackTraceToString(Thread.currentThread().getStackTrace()));
		}
	}

	public static void require(final boolean cond) {
		assert cond;
		if (!cond) {
			PrintStream log = StdLogs.FailedAssertionsLog.getLogStream();

			log.println("Failed assertion: ");
			log.println(stackTraceToString(Thread.currentThread().getStackTrace()));
		}
	}

	public static void check(final boolean cond, final String assertionMsg) {
		// Behaves exactly like require; the separate name only marks a state check rather than an
		// argument check.
		assert cond : assertionMsg;
		if (!cond) {
			PrintStream log = StdLogs.FailedAssertionsLog.getLogStream();

			log.println("Failed assertion: " + assertionMsg);
			log.println(stackTraceToString(Thread.currentThread().getStackTrace()));
		}
	}

	public static void check(final boolean cond, final Supplier<String> assertionMsgGen) {
		assert cond : assertionMsgGen.get();
		if (!cond) {
			PrintStream log = StdLogs.FailedAssertionsLog.getLogStream();

			log.println("Failed assertion: " + assertionMsgGen.get());
			log.println(stackTraceToString(Thread.currentThread().getStackTrace()));
		}
	}

	public static void check(final boolean cond) {
		assert cond;
		if (!cond) {
			PrintStream log = StdLogs.FailedAssertionsLog.getLogStream();

			log.println("Failed assertion: ");
			log.println(stackTraceToString(Thread.currentThread().getStackTrace()));
		}
	}

	public static void requireStrict(final boolean cond, final String assertionMsg) {
		// Throws whatever the assertion setting is.
		if (!cond) {
			throw new IllegalArgumentException(assertionMsg);
		}
	}

	public static void requireStrict(final boolean cond, final Supplier<String> assertionMsgGen) {
		if (!cond) {
			throw new IllegalArgumentException(assertionMsgGen.get());
		}
	}

	public static void requireStrict(final boolean cond) {
		if (!cond) {
			throw new IllegalArgumentException();
		}
	}

	public static void checkStrict(final boolean cond, final String assertionMsg) {
		// Same as requireStrict, but signals bad state with IllegalStateException.
		if (!cond) {
			throw new IllegalStateException(assertionMsg);
		}
	}

	public static void checkStrict(final boolean cond, final Supplier<String> assertionMsgGen) {
		if (!cond) {
			throw new IllegalStateException(assertionMsgGen.get());
		}
	}

	public static void checkStrict(final boolean cond) {
		if (!cond) {
			throw new IllegalStateException();
		}
	}

	public static String stackTraceToString(final StackTraceElement[] stackTrace) {
		StringBuilder sb = new StringBuilder();
		// Each frame goes on its own tab-indented line that ends with a newline.
		for (var elem : stackTrace) {
			sb.append("\t");
			sb.append(elem.toString());
			sb.append("\n");
		}
		return sb.toString();
	}
}
