package ZaldeBex;

/**
 * Represents a header of a MIME part.
 */
public class MimeHeader extends KeyEntry {
    
    private String name = "";
    private String value = "";
    
    /**
     * Constructs a header.
     * @param name The header name.
     * @param value The header value.
     */
    public MimeHeader(String name, String value) {
        this.name = name;
        this.value = value;
    }
    
    public MimeHeader() { this("", ""); }
    
    /**
     * Sets a header name.
     * @param value The header name.
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Retrieves the header name.
     * @return The header name.
     */
    public String getName() {
        return name;
    }

    /**
     * Sets a header value.
     * @param value The header value.
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Retrieves the header value.
     * @return The header value.
     */
    public String getValue() {
        return value;
    }
    
    /**
     * Appends a string to the current value.
     * @param text A string to append.
     */
    public void appendValue(String text) {
        // Separate from the existing value with a space
        if (value.length() > 0) {
            // Continuation text is joined with one space, and only when a value already exists.
            value = value + " ";
        }
        value = value + text;
    }
    
    /**
     * Checks if the header name matches specified string.
     * @param otherName The string to compare with the header name.
     * @return <b>True</b>, if the name matches the provided string; otherwise, <b>false</b>.
     */
    public boolean nameEquals(String otherName) {
        // Matching ignores case; a null otherName throws.
        return otherName.equalsIgnoreCase(name);
    }

}
