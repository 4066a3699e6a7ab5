package ZaldeBex;

/*
 * Property value text editor
 */

public class TextValueEditor
{
	private Object value;

	/**
	 * Sets new value
	 * 
	 * @param value
	 *            The new value to set
	 */
	public void setValue(Object value)
	{
		this.value = value;
	}

	/**
	 * Gets the value
	 * 
	 * @return Object The value
	 */
	public Object getValue()
	{
		return value;
	}

	/**
	 * Sets the value as text to the editor
	 * 
	 * @param value
	 *            The text value to set
	 * @exception IllegalArgumentException
	 *            If the current value is not a string
	 */
	public void setAsText(String value) throws IllegalArgumentException
	{
		// A string can be set only while the current value is null or already a string.
		if (this.value == null || this.value instanceof String)
		{
			setValue(value);
		}
		else
		{
			throw new IllegalArgumentException(value);
		}
	}

	/**
	 * Returns the text representation of the value
	 * 
	 * @return The text representation of the value
	 */
	public String getAsText()
	{
		Object value = getValue();
		if (value == null)
		{
			// A null value is shown as an empty string.
			return "";
		}

		if (value instanceof String)
			return (String) value;

		return value.toString();
	}
}
