/*
 * Tries a fixed list of date patterns in order and returns the first one that consumes the whole
 * trimmed text, or null when none does.
 */
package com.mivorio.dev430593.app453820;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates of episodes: RSS publication dates (RFC 822), ISO 8601 dates and times, and
 * the bare year of a file's tags.
 */
public final class DateParser
{
    private static final String[] PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm:ss zzz",
            "d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm Z",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd",
            "yyyy",
    };

    private DateParser()
    {
    }

    /**
     * The date the text names, or null when it matches none of the patterns as a whole.
     */
    public static Date parse(String text)
    {
        if (text == null)
            return null;
        String s = text.trim();
        for (String pattern : PATTERNS)
        {
            // A new non-lenient formatter is made for each try, in Locale.US so English day and
            // month names parse whatever the device language is; non-lenient parsing rejects
            // out-of-range fields such as month 13.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(s, position);
            // The full-length check rejects partial matches: "2021-03-04T05:06" stops at index 10
            // under yyyy-MM-dd, not 16, so it yields null rather than midnight.
            if (date != null && position.getIndex() == s.length())
                return date;
        }
        return null;
    }
}
