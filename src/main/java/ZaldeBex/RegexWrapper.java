package ZaldeBex;

/**
* Simplistic adapter around java.util.regex.Pattern that supports a small
* subset of its API.
*/
class RegexWrapper {
	
	
	private java.util.regex.Pattern pattern;
	private int flags = 0;
	
	
	public RegexWrapper(String regex, int mode) {
		
		flags = 0;
		
		// DOTALL takes precedence; MULTILINE applies only when bit 1 is clear.
		if ((mode & 1) == 1) {
			flags |= java.util.regex.Pattern.DOTALL;
		}
		else if ((mode & 2) == 2) {
			flags |= java.util.regex.Pattern.MULTILINE;
		}
		
		if ((mode & 4) == 4) {
			flags |= java.util.regex.Pattern.CASE_INSENSITIVE;
		}		
		
		// compile the regex
		pattern = java.util.regex.Pattern.compile(regex, flags);
	}
	
	
	public RegexWrapper(String regex) {
		this(regex, 0);
	}
	
	
	public boolean matches(String str) {
		// Uses the compiled pattern, so the configured case-insensitive and
		// DOTALL modes apply here.
		return pattern.matcher(str).matches();
	}
	
	
	public ArmorReader matcher(String str) {
		return new ArmorReader(str, pattern.matcher(str));
	}
	
	
	/** Returns a matcher that has already looked for the first match (see hasMatch). */
	public ArmorReader match(String str) {
		ArmorReader matcher = matcher(str);
		matcher.find();
		return matcher;
	}
	
	
	/**
	 * Returns the input unchanged when there is no match.
	 */
	public static String replaceFirst(String str, String regex, String repl) {
		RegexWrapper pat = new RegexWrapper(regex, 0);
		ArmorReader matcher = pat.matcher(str);
		String ret = str;
		if (matcher.find() == true) {
			// a match was found
			ret = matcher.replaceFirst(repl);
		}
		return ret;
	}
	
	
}
