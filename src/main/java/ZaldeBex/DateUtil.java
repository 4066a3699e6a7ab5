package ZaldeBex;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/*
 * Helper for parsing dates.
 */

class DateUtil
{
	/**
	 * Patterns are tried in this order and the first one that parses wins, so a more general
	 * pattern placed earlier hides later ones.
	 */
	public static final String[] DATE_FORMATS = new String[]
	{
		"EEE, d MMM yy HH:mm:ss z",
		"EEE, d MMM yyyy HH:mm:ss z",
		"d MMM yy HH:mm:ss z",
		"d MMM yyyy HH:mm:ss z",
		"M/d/yyyy hh:mm:ss a",
		"MM/dd/yyyy HH:mm:ss",
		"EEEE, MMMM dd, yyyy h:mm:ss a",
		"yyyy'-'MM'-'dd'T'HH':'mm':'ss",
		"yyyy'-'MM'-'dd HH':'mm':'ss'Z'",
		"M/d/yyyy hh:mm a",
		"EEEE, MMMM dd, yyyy h:mm:ss a",
		"EEEE, MMMM dd yyyy h:mm a",
		"yyMMddHHmmssZ",
		"yyyyMMddHHmmssZ",
		"yyyyMMddHHmmss'Z'",
		"yyMMddHHmmss'Z'",
		"yyMMddHHmmsszzzz",
		"yyyyMMddHHmmsszzzz",
		"yyyyMMddHHmmssSSSS",
		"dd-MMM-yyyy HH:mm:ss"
	};
	
	private static Locale LOCALE;
	
    // The calendar holding the date of this instance.
    private Calendar calendar = null;

    // --------------------------------------------
    
	static
	{
		// US locale keeps day and month names in English whatever the default locale is.
		LOCALE = Locale.US;
	}
	
    /*
     * Try to parse the given string with the given date format.
     * @return The Date object for the given str and format or null if unable to parse.
     */
    static Date parseWithPattern(String format, String str)
    {
    	// Any parse failure, including a bad pattern, gives null so the caller can move on to the
    	// next pattern.
    	Date date = null;
    	try
    	{
    		// A new SimpleDateFormat is built per call because the class is not thread safe.
    		SimpleDateFormat dateFormat = new SimpleDateFormat(format, LOCALE);
    		date = dateFormat.parse(str);
    	}
    	catch ( Exception ex)
    	{
    		// Ignore it.
    	}
    	
    	return date;
    }
    
    /**
     * Format the current date with the given format string.
     */
    public static String formatNow(String format)
    {
    	return new DateUtil().format2(format);
    }
    
    /*
     * Parse a date from a given string.
     */
    static Date parseDate(String str)
    {
    	return parseWithFormats(str, true);
    }
    
    /*
     * Try to parse the given string with all the date formats.
     * @param str The date string to parse.
     * @return The Date object for the given str and formats.
     */
    static Date parseWithFormats(String str, boolean enumeratedValues)
    {
    	return tryParseDate(str, DATE_FORMATS, enumeratedValues);
    }
    
    /*
     * Try to parse the given string with the given date formats
     * @param str The date string to parse.
     * @param formats The date formats to try to parse with.
     * @param enumeratedValues Not used.
     * @return The Date object for the given str and format.
     */
    static Date tryParseDate(String str, String[] formats, boolean enumeratedValues)
    {
    	try
    	{
	    	for ( int i = 0; i < formats.length; i++)
	    	{
	    		Date res = parseWithPattern(formats[i], str);
	    		
	    		if ( res != null)
	    			return res;
	    	}
    	}
    	catch ( Exception ex)
    	{
    		// Ignore it.
    	}
    	
    	// Reached when no pattern matched, including for a null or empty string.
    	throw new ComponentException(202, "Date string is in an unknown format.");
    }
    
    /*
     * Format the given date with the given date format string.
     * @param date The date to use for formatting.
     * @param format The format string to use.
     * @return The Date object formatted with the given format.
     */
    static String formatDate(Date date, String format)
    {
    	try
    	{
    		SimpleDateFormat dateFormat = new SimpleDateFormat(format, LOCALE);
    		return dateFormat.format(date);
    	}
    	catch ( Exception ex)
    	{
    		throw new ComponentException(202, "Could not understand date format string.");
    	}
    }

    // --------------------------------------------

    /**
     * Create a DateUtil set to the current date and time.
     */
    public static DateUtil create()
    {
        return new DateUtil();
    }

    /* 
     * Constructor that specifies the underlying date to use.
     */
    public DateUtil (Date date)
    {
        // The calendar uses the default time zone and locale, while formatting always uses the US
        // locale.
        calendar = Calendar.getInstance();

        calendar.setTime(date);
    }

    /** 
     * Constructor using the default locale zone, current date and time.
     */
    public DateUtil ()
    {
        this( new Date());
    }

    /*
     * Format this with <b>"MM/dd/yyyy HH:mm:ss"</b> format.
     * @return The formatted date.
     */
    @Override
    public String toString ()
    {
        return format2("MM/dd/yyyy HH:mm:ss");
    }

    /**
     * Format this date with the given format string.
     */
    public String format2 (String format)
    {
    	return formatDate(getTime(), format);
    }

	public Date getTime() {
		return calendar.getTime();
	}

}
