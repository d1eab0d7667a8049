/*
 * parse tries each pattern of FORMATS in order, each with a fresh strict parser set to UTC, and
 * takes the first that reads the whole trimmed text; now writes STAMP, the pattern parse tries
 * first.
 */
package com.mivorio.dev22397.app273762;

import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the dates of feeds and episodes (RFC 822, ISO 8601, or a plain day), and writes the
 * app's own time stamps, which sort as text in time order.
 */
public final class DateParser {

    private static final String STAMP = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    private static final String[] FORMATS = {
        STAMP,
        "EEE, dd MMM yyyy HH:mm:ss Z",
        "EEE, dd MMM yyyy HH:mm:ss z",
        "dd MMM yyyy HH:mm:ss Z",
        "EEE, dd MMM yyyy HH:mm Z",
        "yyyy-MM-dd'T'HH:mm:ssXXX",
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
        "yyyy-MM-dd HH:mm:ss",
        "yyyy-MM-dd",
        "yyyy",
    };

    private DateParser() {
    }

    /** The date in the text, or null when no known format reads all of it. */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        for (String format : FORMATS) {
            SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
            // Patterns without a zone, such as "yyyy-MM-dd", are read as UTC, and in STAMP the 'Z'
            // is only a literal.
            parser.setTimeZone(TimeZone.getTimeZone("UTC"));
            parser.setLenient(false);
            java.text.ParsePosition position = new java.text.ParsePosition(0);
            Date date = parser.parse(trimmed, position);
            // A short pattern such as "yyyy" can read the start of a longer date, but any match
            // that leaves text unread is rejected, so only an exact fit wins.
            if (date != null && position.getIndex() == trimmed.length()) {
                return date;
            }
        }
        return null;
    }

    /** This moment as a time stamp that parse reads back. */
    public static String now() {
        SimpleDateFormat format = new SimpleDateFormat(STAMP, Locale.US);
        // UTC keeps the literal Z true; with fixed-width fields running from year down to second,
        // text order then matches time order.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /** How long before now the date was, in words ("5 minutes ago"). */
    public static String relative(Date date, Date now) {
        return DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS).toString();
    }
}
