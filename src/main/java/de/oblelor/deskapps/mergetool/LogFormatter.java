/*
 * Formats java.util.logging records as one line each: a UTC timestamp, a four-letter level code,
 * the logger name and the message. Entry and return records also get their source class and
 * method, and any exception's stack trace is appended below. The date formatter is static and
 * shared, and format is synchronized, so calls on one formatter use it one at a time.
 */
package de.oblelor.deskapps.mergetool;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Log formatter with short level names and all traditional log parameters.
 */
public class LogFormatter extends Formatter {
	private static final SimpleDateFormat DFMT = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
	static {
		// The 'Z' marks the time as UTC.
		DFMT.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	private static final String LINESEP = System.getProperty("line.separator");
	private static final int FINEST_INT = 300;
	private static final int FINER_INT = 400;
	private static final int FINE_INT = 500;
	private static final int CONFIG_INT = 700;
	private static final int INFO_INT = 800;
	private static final int WARNING_INT = 900;
	private static final int SEVERE_INT = 1000;

	/**
	 * The constants match the int values of the standard java.util.logging levels. Any other
	 * value, such as ALL, OFF or a custom level, falls back to the level's full name.
	 */
	private static String getShortLevelName(Level level) {
		switch (level.intValue()) {
			case FINEST_INT :
				return "FNST";
			case FINER_INT :
				return "FINR";
			case FINE_INT :
				return "FINE";
			case CONFIG_INT :
				return "CONF";
			case INFO_INT :
				return "INFO";
			case WARNING_INT :
				return "WARN";
			case SEVERE_INT :
				return "SEVE";
			default :
				return level.getName();
		}
	}

	private static String getMessage(LogRecord record) {
		// MessageFormat runs only when parameters exist, so a plain message containing braces or
		// apostrophes is printed unchanged.
		if (record.getParameters() == null || record.getParameters().length == 0) {
			return record.getMessage();
		}
		else {
			return MessageFormat.format(record.getMessage(), record.getParameters());
		}
	}

	@Override
	public synchronized String format(LogRecord record) {
		StringBuilder b = new StringBuilder();
		b.append(DFMT.format(record.getMillis()));
		b.append(" ");
		b.append(getShortLevelName(record.getLevel()));
		b.append(" ");
		b.append(record.getLoggerName());
		b.append(" ");
		b.append(getMessage(record));
		// Logger.entering and Logger.exiting without a parameter log exactly ENTRY or RETURN. The
		// forms with parameters carry a placeholder and do not match here.
		if ("ENTRY".equals(record.getMessage()) || "RETURN".equals(record.getMessage())) {
			b.append(" ");
			b.append(record.getSourceClassName());
			b.append(" ");
			b.append(record.getSourceMethodName());
		}
		Throwable t = record.getThrown();
		if (t != null) {
			try {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				t.printStackTrace(pw);
				pw.close();
				// A plain newline separates the trace from the message, while the record as a
				// whole ends with the platform line separator.
				b.append("\n").append(sw.toString());
			}
			catch (Exception e0) {
			}
		}
		return b.append(LINESEP).toString();
	}

}
