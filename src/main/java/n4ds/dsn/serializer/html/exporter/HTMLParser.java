package n4ds.dsn.serializer.html.exporter;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import n4ds.dsn.serializer.html.exporter.parser.MessageFormatParser;

public class HTMLParser extends MessageFormatParser{

	public HTMLParser(List<String> templates) {
		super(templates);
	}

	public HTMLParser(List<String> templates, TreeMap<Integer, Object> intToValueHeader,
    		 TreeMap<Integer, Object> intToValueBody,
    		 TreeMap<Integer, Object> intToValueFooter) {
		super(templates, intToValueHeader, intToValueBody, intToValueFooter);
	}

	@Override
	protected String printHeader(String result) {
		// With no values the template is appended unchanged and never passes through
		// MessageFormat.
		if(getIntToValueHeader().isEmpty()) {
			return super.printHeader(result);
		}
		return result.concat(MessageFormat.format(getHeader(), escapeValues(getIntToValueHeader())));
	}

	@Override
	protected String printBody(String result) {
		if(getIntToValueBody().isEmpty()) {
			return super.printBody(result);
		}
		return result.concat(MessageFormat.format(getBody(), escapeValues(getIntToValueBody())));
	}

	@Override
	protected String printFooter(String result) {
		if(getIntToValueFooter().isEmpty()) {
			return super.printFooter(result);
		}
		return result.concat(MessageFormat.format(getFooter(), escapeValues(getIntToValueFooter())));
	}

	/**
	 * Each value is placed at the array position equal to its key, so {n} takes the value of
	 * key n. A missing key gets "", so with keys 0 and 2 only, {1} prints empty.
	 */
	private static Object[] escapeValues(TreeMap<Integer, Object> values) {
		Object[] arguments = new Object[values.lastKey() + 1];
		Arrays.fill(arguments, "");
		for (Map.Entry<Integer, Object> entry : values.entrySet()) {
			arguments[entry.getKey()] = entry.getValue();
		}
		for (int i = 0; i < arguments.length; i++) {
			// Only text is escaped. Numbers and dates are passed through so MessageFormat can
			// still format them.
			if (arguments[i] instanceof CharSequence) {
				arguments[i] = escapeHtml(arguments[i].toString());
			}
		}
		return arguments;
	}

	/**
	 * '&' is rewritten character by character, so each source ampersand is escaped exactly once.
	 * For example, "a<b & c" becomes "a&lt;b &amp; c".
	 */
	private static String escapeHtml(String text) {
		StringBuilder builder = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': builder.append("&amp;"); break;
			case '<': builder.append("&lt;"); break;
			case '>': builder.append("&gt;"); break;
			case '"': builder.append("&quot;"); break;
			case '\'': builder.append("&#39;"); break;
			default: builder.append(c);
			}
		}
		return builder.toString();
	}

}
