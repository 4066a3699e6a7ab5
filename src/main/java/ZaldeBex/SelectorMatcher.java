package ZaldeBex;

class SelectorMatcher {
    
    /* Fields */
    
    private KeyValueTable currentElement;
    private KeyValueTable currentElement2;
    private int elementCount;
    private int matchCount;
    private int depth;
    private ByteBuffer text = new ByteBuffer();
    
    public SelectorMatcher() {
        reset();
    }
    
    public void reset() {
        text.clear();
        elementCount = 0;
        matchCount = 0;
        // Depth -1 means no element has been entered.
        depth = -1;
        currentElement = null;
        currentElement2 = null;        
    }
    
    /* Properties */
    
    public int getDepth() {
        return depth;
    }

    public KeyValueTable getCurrentElement() {
        return currentElement;
    }
    
    public KeyValueTable getCurrentElement2() {
        return currentElement2;
    }
    
    public void setDepth(int value) {
        depth = value;
    }
    
    public void setCurrentElement(KeyValueTable value) {
        currentElement = value;
    }

    /** The tag of the path step this matcher checks; advance counts the nodes that match it. */
    public void setText(String value) {
        text.write(value);
    }

    /* Methods */

    public void advance(KeyValueTable node) {
        currentElement2 = node;
        elementCount++;
        if (text.length() > 0) {
            // matchCount counts only nodes matching the stored text; elementCount counts every
            // node.
            if (matchesPath(node, text.getString())) {
                matchCount++;
            }
        }        
    }
    
    public boolean matches(KeyValueTable node, SpecParser parser) {
        // Only the node last passed to advance can match.
        boolean matched = currentElement2 == node;
        if (matched) {
            // Check tag
            if (parser.hasTag()) {
                matched = matchesPath(node, parser.getTag());
            }
            if (matched) {
                // Check number
                if (parser.hasNumber()) {
                    // With a tag the number is checked against matches of that tag, otherwise
                    // against all nodes seen.
                    matched &= parser.hasTag() ? 
                        matchCount == parser.getNumber() : 
                            elementCount == parser.getNumber();
                }
                if (matched) {
                    // Check key value pair
                    if (parser.hasKeyValue()) {
                        matched = parser.matchesKey(node);
                    }
                }
            }
        }
        return matched;
    }
    
    /**
     * Indicates whether the node text equals the specified string
     * or ends with it after a colon.
     * @param node The node to check.
     * @param match The name to find.
     * @return <b>True</b>, if the name matches the node; otherwise,
     * <b>false</b>.
     */
    private boolean matchesPath(KeyValueTable node, String match) {
        boolean matched = true;
        ByteBuffer cmp = new ByteBuffer();
        cmp.write(match);
        if (!cmp.equals(node.getText())) {
            ByteBuffer text1 = new ByteBuffer();
            text1.append(node.getText());
            ByteBuffer text2 = new ByteBuffer();
            text2.append(":");
            text2.append(cmp.getString());
            int tlen1 = text1.length();
            int tlen2 = text2.length();
            // A name also matches after a prefix and colon, e.g. "ds:Signature" matches
            // "Signature"; an empty prefix does not.
            matched = tlen2 < tlen1 && text1.endsWith(text2.getString());
        }
        return matched;
    }

}
