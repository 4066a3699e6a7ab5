package ZaldeBex;

class PathPair
{
    public String name = "";

    public String id = "";

    public String baseUri = "";

    public String alias = "";

    public PathPair() {}

    /**
     * Creates a pair whose alias is its name.
     * @param name The name provided, is also the alias.
     */
    public PathPair(String name)
    {
        this.name = name;
        this.id = "";
        this.baseUri = "";
        this.alias = name;
    }

    /**
     * @param id The id provided.
     * @param name The name provided.
     * @param baseUri The baseUri Provided.
     * @param alias The alias provided.
     */
    public PathPair(String id, String name, String baseUri, String alias)
    {
        this.name = name;
        this.id = id;
        this.baseUri = baseUri;
        this.alias = alias;
    }

    /**
     * Puts a '/' between baseUri and name only when baseUri is not empty and does not end in '/';
     * "a" and "b" give "a/b", "a/" and "b" give "a/b".
     */
    public String getFullPath()
    {
        String name = this.name;

        String ret = "";

        if(this.baseUri.length() > 0 && !this.baseUri.endsWith("/"))
            name = "/" + name;

        ret += this.baseUri;

        ret += name;

        return ret;
    }

    /**
     * Checks the alias, the name and the full path against testId, ignoring case.
     * @param testId The identifier to test against.
     * @return True on a match, false otherwise.
     */
    public boolean matches(String testId)
    {
        // testId must not be null, because its own equalsIgnoreCase is called for the full path
        // check.
        return (this.alias.equalsIgnoreCase(testId) || this.name.equalsIgnoreCase(testId) || testId.equalsIgnoreCase(this.getFullPath()));
    }
}
