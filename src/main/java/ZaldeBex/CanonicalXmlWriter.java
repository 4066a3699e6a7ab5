/*
 * Turns parser events delivered to emitEvent into canonical XML text and passes each piece to
 * emit. Start and end tags get sorted attribute and namespace lists; text, processing-instruction
 * markup and attribute values are normalized. emit writes each piece and adds line breaks around
 * type 5 and 3 output when A() is 0. report, appendXml, openElement and closeElement configure the
 * writer before events arrive. In modes 2 and 3 the events run twice: the first pass records one
 * NameFilter per start event in elementStack, and the second pass reads them back in fixNamespaces
 * by start-event ordinal. Text is decoded before it is re-escaped, so "&#62;" and a literal '>'
 * both come out as "&gt;".
 */
package ZaldeBex;

import java.util.Vector;

/**
 * Overrides emitEvent, emit and finishWrite of XmlNamespaceFilter. All other methods here are
 * helpers reached from emitEvent, apart from the four public setters.
 */
class CanonicalXmlWriter extends XmlNamespaceFilter {
    /**
     * Gates type 4 events in emitEvent. It is false after construction and is changed only by
     * openElement.
     */
    private boolean keepProcessingInstructions;
    /**
     * Chooses whether CR and CR LF become LF, in resolveTag and in state 4 of
     * resolveElementPrefix. It is true after construction and is changed only by closeElement.
     */
    private boolean normalizeNewlines;

    /**
     * Filled from the string given to appendXml. handleElementEvent checks attribute prefixes
     * against it, and fixNamespaces removes each entry it turns into an "xmlns:" name, so an entry
     * is consumed at most once per run.
     */
    private ErrorHandler prefixes = new ErrorHandler();
    /**
     * Holds NameFilter records pushed on each type 1 event of the recording pass. It is searched
     * from the newest entry down, by scope identity or by ordinal. It survives the switch between
     * passes and is cleared only after the second pass.
     */
    private Vector elementStack = new Vector();
    /**
     * Is 0 while events are recorded or written normally, and 1 during the second pass in modes 2
     * and 3. emitEvent routes events to handleElementEvent only when it is 0.
     */
    private int suspendLevel;
    /**
     * Counts type 1 events and is never decremented, so it is an ordinal rather than a nesting
     * depth. finishWrite resets it to 0 before and after the second pass, so the third start tag
     * gets 3 in both passes. That lets findElementByDepth find the record made for the same
     * element.
     */
    private int elementDepth;

    /**
     * Set after a type 5 or 3 event is written while A() is 0. The next non-empty output is
     * preceded by "\n".
     */
    private boolean pendingNewline;
    /**
     * Becomes true after the first non-empty output and is never reset here.
     */
    private boolean hasContent;
    /**
     * Set by report. Modes 2 and 3 enable the two-pass namespace handling, and modes 1, 3 and 5
     * let type 3 events through.
     */
    private int mode;

    /**
     * initBuffers runs after the superclass constructor, so the flags start as
     * keepProcessingInstructions false and normalizeNewlines true.
     */
    public CanonicalXmlWriter(Object obj, Object s) {
        super(obj, s);
        initBuffers();
    }

    /**
     * Stores the mode first, because isReadFromProgressEvent reads it. k then receives true
     * exactly for modes 2 and 3.
     */
    public void report(int mode) {
        this.mode = mode;
        k(isReadFromProgressEvent());
    }

    public void writeRawText(String str) {
        i(str);
    }

    /**
     * Replaces the whole list rather than adding to it. A null argument, or one for which c(s) is
     * 0, leaves the list empty.
     */
    public void appendXml(String s) {
        prefixes.clear();
        if (s != null && c(s) != 0)
            a(s, " ", prefixes);
    }

    /**
     * Only stores the flag; nothing is written. It must be called before the events it should
     * affect, since emitEvent reads the flag per event.
     */
    public void openElement(boolean keepProcessingInstructions) {
        this.keepProcessingInstructions = keepProcessingInstructions;
    }

    /**
     * Only stores the flag used by resolveTag and resolveElementPrefix, so it affects only later
     * events.
     */
    public void closeElement(boolean normalizeNewlines) {
        this.normalizeNewlines = normalizeNewlines;
    }

    /**
     * Called only from the constructor. finishWrite resets just suspendLevel, elementDepth and
     * elementStack between passes, so mode, the flags, pendingNewline and hasContent carry over.
     */
    private void initBuffers() {
        mode = 0;
        pendingNewline = false;
        hasContent = false;
        suspendLevel = 0;
        elementDepth = 0;
        elementStack.clear();
        keepProcessingInstructions = false;
        normalizeNewlines = true;
    }

    /**
     * Normalizes text content in this order: newline normalization, entity decoding, dropping
     * leading whitespace outside the root element, then escaping CR. Decoding has to come after
     * newline normalization so that a CR written as a character reference survives and is
     * re-escaped as &#xD;.
     */
    private String resolveTag(String s) {
        String source = s;
        {
            ByteBuffer normalized = new ByteBuffer();
            // Example: "a\r\nb\rc" becomes "a\nb\nc". When the flag is off, CR characters stay and
            // reach the CR escape below.
            if (normalizeNewlines) {
                // CR LF and lone CR both become LF
                for (int i = 0; i < c(source); i++) {
                    char current = source.charAt(i);
                    char output = current;
                    if (current == '\r') {
                        // The CR of a CR LF pair is skipped, so only the following LF is copied.
                        if (i + 1 < c(source) && source.charAt(i + 1) == '\n')
                            continue;
                        output = '\n';
                    }
                    normalized.a(output);
                }
                source = normalized.a();
            }
            ByteBuffer decoded = new ByteBuffer();
            decodeEntities(source, decoded);
            String text = decoded.a();
            // This step runs after decoding, so whitespace that came from a character reference is
            // removed here as well.
            if (A() == 0) {
                // outside the root element leading whitespace is dropped
                int start = 0;
                while (start < c(text) &&
                        a(text.charAt(start)))
                    start++;

                // Text made only of characters accepted by a(...) yields "" and skips the escaping
                // step.
                if (start >= c(text))
                    return "";

                text = text.substring(start);
            }
            // '&' and '<' need no handling here: decodeEntity turns them back into "&lt;" and
            // "&amp;", and an unrecognized reference keeps its '&'. Example: "&#60;" stays "&lt;",
            // while "&#62;" becomes "&gt;".
            ByteBuffer escaped = new ByteBuffer();
            for (int i = 0; i < c(text); i++) {
                char current = text.charAt(i);
                if (current == '\r')
                    escaped.a("&#xD;");
                else if (current == '>')
                    escaped.a("&gt;");
                else
                    escaped.a(current);
            }
            // The returned value is whatever E.a() yields after E.b receives the escaped text, not
            // the buffer itself.
            E.b(escaped.a());
            String result = E.a();
            return result;
        }
    }

    /**
     * States: 0 before '<', 1 before '?', 2 skips whitespace before the target, 3 inside the
     * target, 4 copies the data with its line breaks normalized, 5 collapses the whitespace after
     * the target into one space, 6 follows a '?', and 7 is reached after "?>". Characters seen in
     * state 7 are dropped.
     */
    private String resolveElementPrefix(String prefix) {
        String data = prefix;
        {
            ByteBuffer output = new ByteBuffer();
            // small state machine that normalizes whitespace inside a processing instruction
            int state = 0;
            for (int i = 0; i < c(data); i++) {
                char current = data.charAt(i);
                switch (state) {
                // Characters before the first '<' are dropped, as are characters seen in state 1
                // that are not '?'.
                case 0:
                    if (current == '<') {
                        output.a(current);
                        state = 1;
                    }

                    break;
                case 1:
                    if (current == '?') {
                        output.a(current);
                        state = 2;
                    }

                    break;
                case 2:
                    // Characters for which a(current) is true are dropped before the target. A '?'
                    // here goes straight to state 6, so "<??>" ends in state 7 with no target.
                    if (!a(current)) {
                        output.a(current);
                        state = current == '?' ? 6 : 3;
                    }

                    break;
                case 3: {
                    // State 3 has no '?' test, so in "<?a?>" the '?' and '>' are copied while the
                    // state stays 3.
                    if (a(current))
                        state = 5;
                    else
                        output.a(current);

                    break;
                }
                case 4: {
                    if (current == '\r') {
                        // With normalizeNewlines on, CR LF and a lone CR both become '\n'. With it
                        // off, CR LF is copied as-is and i++ skips the LF either way.
                        if (c(data) > i + 1 &&
                                data.charAt(i + 1) == '\n') {
                            if (normalizeNewlines)
                                output.a('\n');
                            else
                                output.a("\r\n");

                            i++;
                        } else
                            output.a(normalizeNewlines ? '\n' : current);
                    } else
                        output.a(current);
                    // current here is the original character; a '?' is still copied above before
                    // the switch to state 6.
                    if (current == '?')
                        state = 6;

                    break;
                }
                case 5:
                    if (!a(current)) {
                        if (current == '?') {
                            output.a(current);
                            state = 6;
                        } else {
                            // The whitespace after the target is one space before the data, and none
                            // when there is no data ("<?pi ?>" is "<?pi?>").
                            output.a(' ');
                            output.a(current);
                            state = 4;
                        }
                    }

                    break;
                case 6: {
                    output.a(current);
                    // A '?' not followed by '>' is data.
                    state = current == '>' ? 7 : 4;
                    break;
                }

                }
            }
            // As in resolveTag, the result passes through E before it is returned.
            E.b(output.a());
            return E.a();
        }
    }

    /**
     * emitEvent calls this as escapeAttribute(s1, s2, s0). When e(s, "CDATA") holds, s2 is loaded
     * and the "&", "<" and ">" pairs are applied to it. Otherwise the buffer is set to s3, so s2
     * is not used.
     */
    private String escapeAttribute(String s, String s2, String s3) {
        ByteBuffer buffer = new ByteBuffer();
        buffer.b(s2);
        if (e(s, "CDATA")) {
            buffer.a("&", "&amp;");
            buffer.a("<", "&lt;");
            buffer.a(">", "&gt;");
        } else
            buffer.b(s3);

        E.b(buffer.a());
        return E.a();
    }

    /**
     * The four lists are filled in parallel: attrNames and attrValues share indexes, as do
     * nsPrefixes and nsValues. Values are computed after both sorts, so each value follows its
     * name's final position.
     */
    private void collectAttributes(ErrorHandler attrNames, ErrorHandler nsPrefixes, ErrorHandler attrValues, ErrorHandler nsValues) {
        ByteBuffer buffer = new ByteBuffer();
        KeyValueTable scope = B();
        scope.copyNamesTo(attrNames);
        scope.copyAltValuesTo(nsPrefixes);
        fixNamespaces(attrNames);
        sortAttributes(attrNames);
        sortNamespaces(nsPrefixes);
        for (int i = 0; i < attrNames.size(); i++) {
            // Names blanked by fixNamespaces get an empty value, and appendStartTag skips them.
            if (e(attrNames.getElement(i), ""))
                attrValues.addElement("");
            else {
                // The buffer is reused; each result is taken with buffer.a() before the next call
                // writes into it.
                appendEscapedAttribute(a(attrNames.getElement(i), true), buffer);
                attrValues.addElement(buffer.a());
            }

        }
        for (int i = 0; i < nsPrefixes.size(); i++) {
            appendEscapedAttribute(j(nsPrefixes.getElement(i)), buffer);
            nsValues.addElement(buffer.a());
        }

    }

    private void appendEndTag(String s, ByteBuffer tagBuffer) {
        tagBuffer.a("</");
        tagBuffer.a(s);
        tagBuffer.a(">");
    }

    /**
     * Bubble sort ordered by a_ on copies of the strings. Equal neighbours are swapped too,
     * because the test is >= 0. A list of size 0 or 1 skips the loops.
     */
    private void sortAttributes(ErrorHandler list) {
        ByteBuffer buf1 = new ByteBuffer();
        ByteBuffer buf2 = new ByteBuffer();
        for (int i = 0; i < list.size() - 1; i++)
            for (int j = 0; j < list.size() - i - 1; j++) {
                String s1 = list.getElement(j);
                String s2 = list.getElement(j + 1);
                buf1.b(s1);
                buf2.b(s2);
                if (a_(buf1.a(), buf2.a()) >= 0) {
                    list.setElement(j, s2);
                    list.setElement(j + 1, s1);
                }
            }

    }

    /**
     * Bubble sort on a key that a(...) splits into two parts, b1/b1x and b2/b2x. Entries whose
     * first part meets c("") move ahead of those whose first part does not, and two such entries
     * are ordered by their second parts. When neither first part meets c(""), both are rewritten
     * through a(h("xmlns:", part), true) and compared, with the second parts breaking ties. In all
     * other combinations the pair stays in place.
     */
    private void sortNamespaces(ErrorHandler list) {
        ByteBuffer b1 = new ByteBuffer();
        ByteBuffer b1x = new ByteBuffer();
        ByteBuffer b2 = new ByteBuffer();
        ByteBuffer b2x = new ByteBuffer();
        ByteBuffer b1w = new ByteBuffer();
        ByteBuffer b2w = new ByteBuffer();
        for (int i = 0; i < list.size() - 1; i++) {
            for (int j = 0; j < list.size() - i - 1; j++) {
                String s1 = list.getElement(j);
                String s2 = list.getElement(j + 1);
                b1w.b(s1);
                b2w.b(s2);
                a(b1w.a(), b1, b1x);
                a(b2w.a(), b2, b2x);
                if (!b1.c("") && b2.c("") || b1.c("") && b2.c("") && a_(b1x.a(), b2x.a()) >= 0) {
                    list.setElement(j, s2);
                    list.setElement(j + 1, s1);
                } else if (!b1.c("") && !b2.c("")) {
                    String s1b = a(h("xmlns:", b1.a()), true);
                    String s2b = a(h("xmlns:", b2.a()), true);
                    // b1 and b2 are overwritten here, but a(...) refills them at the start of the
                    // next comparison.
                    b1.b(s1b);
                    b2.b(s2b);
                    if (a_(b1.a(), b2.a()) > 0 || a_(b1.a(), b2.a()) == 0 && a_(b1x.a(), b2x.a()) > 0) {
                        list.setElement(j, s2);
                        list.setElement(j + 1, s1);
                    }
                }
            }

        }

    }

    /**
     * The output buffer is reset by its first call, so callers can reuse one buffer. Example: a
     * tab (9) becomes "&#x9;", and '"' becomes "&quot;".
     */
    private void appendEscapedAttribute(String attr, ByteBuffer attrBuffer) {
        String s = attr;
        ByteBuffer source = new ByteBuffer();
        ByteBuffer decoded = new ByteBuffer();
        attrBuffer.c();
        source.b(s);
        decodeEntities(source.a(), decoded);
        String s2 = decoded.a();
        for (int i = 0; i < c(s2); i++) {
            char char1 = s2.charAt(i);
            if (char1 == '"')
                attrBuffer.a("&quot;");
            else if (appendChar(char1))
                appendHexCharRef(attrBuffer, char1);
            else
                attrBuffer.a(char1);

        }

    }

    /**
     * names arrives holding the current scope's names and leaves as the list to print; entries set
     * to "" are suppressed later.
     */
    private void fixNamespaces(ErrorHandler names) {
        KeyValueTable scope = B();
        if (isReadFromProgressEvent()) {
            // In the second pass this takes the names recorded for the element with the same start
            // ordinal. If that record was removed on its end event because it was empty, the
            // element prints none of these names.
            NameFilter filter = findElementByDepth(elementDepth);
            if (filter == null)
                names.clear();
            else
                filter.copyTo(names);
            if (prefixes.size() > 0) {
                ByteBuffer buf = new ByteBuffer();
                ByteBuffer buf1 = new ByteBuffer();
                ErrorHandler parents = new ErrorHandler();
                collectParents(parents);
                ErrorHandler preferredNames = new ErrorHandler();
                for (int i = 0; i < prefixes.size(); i++) {
                    buf1.b("xmlns:");
                    buf1.a(prefixes.getElement(i));
                    buf.c();
                    // Each prefix is tried as "xmlns:" plus the prefix. It is first looked up in
                    // the current scope, then, if collectParents reported the name, resolved
                    // through a(name, false).
                    scope.lookupValue(buf1.a(), buf);
                    if (buf.d() > 0 && names.indexOfElement(buf1.a()) < 0) {
                        names.addElement(buf1.a());
                        preferredNames.addInteger(i);
                    } else if (parents.indexOfElement(buf1.a()) != -1) {
                        buf.b(a(buf1.a(), false));
                        if (buf.d() > 0 && names.indexOfElement(buf1.a()) < 0) {
                            names.addElement(buf1.a());
                            preferredNames.addInteger(i);
                        }
                    }
                }

                // Consumed prefixes are removed by index, so each one adds its "xmlns:" name only
                // on the first element where it qualifies.
                if (preferredNames.size() > 0) {
                    // keep only the prefixes that were not consumed above
                    ErrorHandler kOrphans = new ErrorHandler();
                    boolean dontCare = false;
                    for (int i = 0; i < prefixes.size(); i++) {
                        dontCare = false;
                        for (int j = 0; j < preferredNames.size(); j++)
                            if (preferredNames.getInteger(j) == i) {
                                dontCare = true;
                                break;
                            }

                        if (!dontCare)
                            kOrphans.addElement(prefixes.getElement(i));
                    }

                    prefixes.clear();
                    for (int i = 0; i < kOrphans.size(); i++)
                        prefixes.addElement(kOrphans.getElement(i));

                }
            }
        } else {
            // Only a modified scope receives the names from collectParents that it lacks. Both the
            // scope table and names gain each such pair, so later lookups and isRedundantNamespace
            // see it.
            if (scope.isModified()) {
                ErrorHandler parents = new ErrorHandler();
                collectParents(parents);
                for (int i = 0; i < parents.size(); i++) {
                    String s = parents.getElement(i);
                    if (!scope.lookupValue(s, new ByteBuffer())) {
                        scope.addPair(s, a(s, false));
                        names.addElement(s);
                    }
                }
            }
            ByteBuffer value = new ByteBuffer();
            for (int i = 0; i < names.size(); i++) {
                String name = names.getElement(i);
                // A name is blanked rather than removed, keeping the list size unchanged. Blanking
                // happens when the scope has no value for it or when an enclosing scope already
                // gives it the same value.
                if (!scope.lookupValue(name, value) || isRedundantNamespace(name, value.a()))
                    names.setElement(i, "");

            }

        }
    }

    /**
     * Returns the index just past a recognized reference, or -1. Only &apos;, &quot;, &gt;, &#xHH..;
     * and &#DD..; are decoded ('<' and '&' as &lt; and &amp;); values above 255 are refused and stay
     * references, which the digest writes as UTF-8 (StringCodec.canonicalToUtf8Bytes). For example,
     * "&#x41;" yields 'A' with index +6, and "&#65;" yields 'A' with index +5.
     */
    private int decodeEntity(String source, int delimIndex, ByteBuffer targetBuffer) {
        // 6 is the length of "&apos;" and "&quot;". Each bounds check below makes sure the
        // compared slice lies within the source.
        int delimLength = 6;
        int newIndex = -1;
        if (delimIndex + delimLength - 1 < c(source) && d(a(source, delimIndex, delimIndex + delimLength), "&apos;")) {
            targetBuffer.b("'");
            newIndex = delimIndex + delimLength;
        } else if (delimIndex + delimLength - 1 < c(source) && d(a(source, delimIndex, delimIndex + delimLength), "&quot;")) {
            targetBuffer.b("\"");
            newIndex = delimIndex + delimLength;
        } else if (delimIndex + 3 < c(source) && d(a(source, delimIndex, delimIndex + 4), "&gt;")) {
            targetBuffer.b(">");
            newIndex = delimIndex + 4;
        } else if (delimIndex + (delimLength = 3) >= c(source))
            newIndex = -1;
        else if (d(a(source, delimIndex, delimIndex + delimLength), "&#x")) {
            // The digits run from after "&#x" up to finalIndex; a negative result means no
            // terminator, and the reference is refused. "&#x;" has no digits, so code stays 0.
            int finalIndex = a(source, ";", delimIndex + delimLength);
            if (finalIndex < 0)
                newIndex = -1;
            else {
                int code = 0;
                for (int i = delimIndex + delimLength; i < finalIndex; i++) {
                    int c = source.charAt(i);
                    int digit;
                    // The ranges are ASCII '0'-'9', 'a'-'f' and 'A'-'F'. Any other character
                    // refuses the whole reference. Example: "&#x3E;" gives 3*16+14 = 62, which is
                    // '>'.
                    if (c >= 48 && c <= 57) {
                        digit = c - 48;
                        code *= 16;
                        code += digit;
                    } else if (c >= 97 && c <= 102) {
                        digit = c - 97;
                        code *= 16;
                        code += digit + 10;
                    } else if (c >= 65 && c <= 70) {
                        digit = c - 65;
                        code *= 16;
                        code += digit + 10;
                    } else
                        return -1;
                }

                if (code > 255)
                    newIndex = -1;
                else {
                    targetBuffer.c();
                    targetBuffer.a(code == '<' ? "&lt;" : code == '&' ? "&amp;" : String.valueOf((char) code));
                    newIndex = finalIndex + 1;
                }
            }
        } else if (d(a(source, delimIndex, delimIndex + (delimLength = 2)), "&#")) {
            int finalIndex = a(source, ";", delimIndex + delimLength);
            if (finalIndex < 0)
                newIndex = -1;
            else {
                int code = 0;
                for (int i = delimIndex + delimLength; i < finalIndex; i++) {
                    int c = source.charAt(i);
                    int digit;
                    if (c >= 48 && c <= 57) {
                        digit = c - 48;
                        code *= 10;
                        code += digit;
                    } else
                        return -1;
                }

                // Unlike the hex branch, this branch returns directly, with the same effect.
                // Example: "&#60;" gives 60 and is written as "&lt;", and the index moves past the
                // ';'.
                if (code > 255)
                    return -1;

                targetBuffer.c();
                targetBuffer.a(code == '<' ? "&lt;" : code == '&' ? "&amp;" : String.valueOf((char) code));
                return finalIndex + 1;
            }
        }

        return newIndex;
    }

    /**
     * Copies the text between ampersands unchanged and replaces each recognized reference with
     * decodeEntity's output.
     */
    private void decodeEntities(String s, ByteBuffer buf) {
        ByteBuffer entity = new ByteBuffer();
        String text = s;
        int i = 0;
        do {
            int ampIndex = a(text, "&", i);
            if (ampIndex < 0) {
                buf.a(c(text, i));
                break;
            }
            buf.a(a(text, i, ampIndex));
            int nextIndex = decodeEntity(text, ampIndex, entity);
            // Scanning resumes one character after the ampersand, so "&&#65;" decodes to "&A".
            if (nextIndex < 0) {
                // not a recognized reference, keep the ampersand as is
                buf.a("&");
                i = ampIndex + 1;
            } else {
                buf.a(entity.a());
                i = nextIndex;
            }
        } while (true);
    }

    private void appendHexCharRef(ByteBuffer buf, char c) {
        buf.a("&#x");
        ErrorHandler l = new ErrorHandler();
        String[] radixCodes = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F" };
        // Only the low byte is written, in uppercase hex without leading zeros; for example 0x1F
        // gives "&#x1F;". A zero byte produces "&#x;".
        int i = c & 0xFF;
        // Digits come out least significant first and the loop below reverses them. For 0x1F: 31 %
        // 16 = 15 gives "F", then 1 gives "1", and the reversed result is "1F".
        while (i > 0) {
            int left = i % 16;
            i /= 16;
            l.addElement(radixCodes[left]);
        }
        for (i = l.size() - 1; i >= 0; i--)
            buf.a(l.getElement(i));

        buf.a(";");
    }

    /**
     * Names in attrNames that are "" are skipped together with their values. Every entry of
     * namespaceNames is written, after all of attrNames.
     */
    private void appendStartTag(final String name, final ErrorHandler attrNames, final ErrorHandler namespaceNames, final ErrorHandler attrValues, final ErrorHandler namespaceValues, final ByteBuffer tagBuffer) {
        tagBuffer.a("<");
        tagBuffer.a(name);
        String attrName;
        for (int i = 0; i < attrNames.size(); i++) {
            attrName = attrNames.getElement(i);
            if (!d(attrName, ""))
                tagBuffer.a(" ").a(attrName).a("=\"").a(attrValues.getElement(i)).a("\"");

        }
        for (int i = 0; i < namespaceNames.size(); i++)
            tagBuffer.a(" ").a(namespaceNames.getElement(i)).a("=\"").a(namespaceValues.getElement(i)).a("\"");

        tagBuffer.a(">");
    }

    /**
     * Only the low byte is tested, so it returns true for bytes 0 to 31 and 127. A char such as
     * 0x10A also counts, and appendHexCharRef writes it as "&#xA;".
     */
    private boolean appendChar(char c) {
        int i = c & 0xFF;
        return i == 127 || i >= 0 && i <= 31;
    }

    /**
     * A modified current scope never counts as redundant. Otherwise the walk goes from A() - 2
     * downward, and the nearest scope holding the name decides through buf1.c(value). The walk
     * stops after checking the first modified scope it meets. If no scope holds the name, the
     * result is whether c(value) is 0.
     */
    private boolean isRedundantNamespace(String name, String value) {
        if (!B().isModified()) {
            ByteBuffer buf1 = new ByteBuffer();
            boolean bStop = false;
            for (int i = A() - 2; i >= 0 && !bStop; i--) {
                KeyValueTable kTable = getScope(i);
                if (kTable.isModified())
                    bStop = true;

                if (kTable.lookupValue(name, buf1))
                    return buf1.c(value);

            }

            return c(value) == 0;
        }
        return false;
    }

    private boolean isReadFromProgressEvent() {
        return mode == 3 || mode == 2;
    }

    /**
     * Matches by object identity with the scope passed in and returns the newest such record, or
     * null when none exists.
     */
    private NameFilter matchFilters(KeyValueTable scope) {
        NameFilter result = null;
        NameFilter candidate;
        for (int i = elementStack.size() - 1; i >= 0; i--) {
            candidate = (NameFilter) elementStack.get(i);
            if (candidate.getTarget() == scope) {
                result = candidate;
                break;
            }

        }

        return result;
    }

    /**
     * Looks a record up by the start ordinal stored with setMode, newest first, and returns null
     * when none has that ordinal.
     */
    private NameFilter findElementByDepth(int depth) {
        NameFilter result = null;
        NameFilter candidate;
        for (int i = elementStack.size() - 1; i >= 0; i--) {
            candidate = (NameFilter) elementStack.get(i);
            if (candidate.getMode() == depth) {
                result = candidate;
                break;
            }

        }

        return result;
    }

    /**
     * Removes only the newest entry that is this exact object.
     */
    private void removeElement(NameFilter fOld) {
        for (int i = elementStack.size() - 1; i >= 0; i--)
            if ((NameFilter) elementStack.get(i) == fOld) {
                elementStack.removeElementAt(i);
                break;
            }

    }

    private void handleElementEvent(int type) {
        // Each start event pushes one record tied to the current scope and ordinal. A name
        // collected from this element goes into the record only when resolveAttributePrefix
        // returns false for it.
        if (type == 1) {
            ErrorHandler namespaceNames = new ErrorHandler();
            NameFilter fChild = new NameFilter();
            elementStack.add(fChild);
            fChild = (NameFilter) elementStack.lastElement();
            KeyValueTable scope = B();
            fChild.setTarget(scope);
            fChild.setMode(elementDepth);
            collectNamespaceNames(scope, namespaceNames);
            for (int i = 0; i < namespaceNames.size(); i++)
                if (!resolveAttributePrefix(namespaceNames.getElement(i)))
                    fChild.add(namespaceNames.getElement(i));

            if (prefixes.size() > 0) {
                ErrorHandler attrNames = new ErrorHandler();
                scope.copyNamesTo(attrNames);
                for (int i = 0; i < attrNames.size(); i++) {
                    ByteBuffer buf1 = new ByteBuffer();
                    buf1.b(attrNames.getElement(i));
                    // strip "xmlns" and the following ':' to get the bare prefix
                    if (buf1.f("xmlns")) {
                        buf1.b(c(buf1.a(), 5));
                        if (buf1.f(":"))
                            buf1.b(c(buf1.a(), 1));
                    }

                    if (prefixes.indexOfElement(buf1.a()) != -1)
                        fChild.add(attrNames.getElement(i));

                }

            }
        } else if (type == 2) {
            // This relies on the start event of the same element having pushed a record for the
            // same scope object. Records that collected nothing are dropped here, which is what
            // findElementByDepth later reports as null.
            NameFilter filter = matchFilters(B());
            if (filter.size() == 0)
                removeElement(filter);
        }
    }

    /**
     * Collects "xmlns" or "xmlns:" names from the scope's alternate values and from scope.b(),
     * skipping duplicates. An alternate value adds a name only when g(":") is above 0. scope.b()
     * always adds one name, the bare "xmlns" when g(":") is not positive.
     */
    private void collectNamespaceNames(KeyValueTable scope, ErrorHandler namespaceNames) {
        ByteBuffer buf2 = new ByteBuffer();
        ByteBuffer buf1 = new ByteBuffer();
        ErrorHandler nsPrefixes = new ErrorHandler();
        namespaceNames.clear();
        scope.copyAltValuesTo(nsPrefixes);
        for (int i = 0; i < nsPrefixes.size(); i++) {
            buf2.b("xmlns");
            buf1.b(nsPrefixes.getElement(i));
            int pos = buf1.g(":");
            if (pos > 0) {
                buf1.a(0, pos);
                buf2.a(":");
                buf2.a(buf1.a());
                if (namespaceNames.indexOfElement(buf2.a()) < 0)
                    namespaceNames.addElement(buf2.a());

            }
        }

        buf2.b("xmlns");
        buf1.b(scope.b());
        int pos = buf1.g(":");
        if (pos > 0) {
            buf1.a(0, pos);
            buf2.a(":");
            buf2.a(buf1.a());
        }

        if (namespaceNames.indexOfElement(buf2.a()) < 0)
            namespaceNames.addElement(buf2.a());

    }

    /**
     * Returns the result for the nearest enclosing scope whose record matches the name, comparing
     * b(name, i) with a(name, true). Without such a record it returns e("", a(name, true)).
     */
    private boolean resolveAttributePrefix(String name) {
        boolean bNeeded = true;
        for (int i = A() - 2; i >= 0; i--) {
            KeyValueTable scope = getScope(i);
            NameFilter finternal = matchFilters(scope);
            if (finternal != null && finternal.matches(name)) {
                ByteBuffer buf1 = new ByteBuffer();
                buf1.b(b(name, i));
                bNeeded = buf1.c(a(name, true));
                return bNeeded;
            }
        }
        return e("", a(name, true));
    }

    @Override
    protected void emitEvent(int type, String s0, String s1, String s2, String s3) {
        // The ordinal is advanced before the pass is checked, so both passes number the start
        // events the same way.
        if (type == 1)
            elementDepth += 1;

        // In the recording pass of modes 2 and 3 nothing is emitted; events only update
        // elementStack.
        if (isReadFromProgressEvent() && suspendLevel == 0)
            handleElementEvent(type);
        else if (type == 1) {
            ErrorHandler attrNames = new ErrorHandler();
            ErrorHandler nsNames = new ErrorHandler();
            ErrorHandler attrValues = new ErrorHandler();
            ErrorHandler nsValues = new ErrorHandler();
            ByteBuffer buf1 = new ByteBuffer();
            collectAttributes(attrNames, nsNames, attrValues, nsValues);
            appendStartTag(s2, attrNames, nsNames, attrValues, nsValues, buf1);
            emit(type, buf1.a());
        } else if (type == 2) {
            ByteBuffer buf1 = new ByteBuffer();
            appendEndTag(s3, buf1);
            emit(type, buf1.a());
        } else if (type == 5) {
            ByteBuffer buf1 = new ByteBuffer();
            buf1.b(resolveElementPrefix(s0));
            // The processed markup is dropped when h("xml version") holds for it or when d() is 0.
            if (!buf1.h("xml version") && buf1.d() != 0)
                emit(type, buf1.a());

        } else if (type == 3) {
            if (mode == 1 || mode == 3 || mode == 5)
                emit(type, s0);

        } else if (type == 0)
            emit(type, resolveTag(s0));
        else if (type == 6)
            emit(type, escapeAttribute(s1, s2, s0));
        else if (type == 4)
            if (keepProcessingInstructions)
                emit(type, resolveTag(s0));

    }

    @Override
    protected void finishWrite() {
        // The first call in modes 2 and 3 returns without calling super.finishWrite. The call with
        // suspendLevel 1 clears the pass state and then falls through to it, so the superclass
        // finishes only once. elementStack is kept across the first reset because the second pass
        // needs it.
        if (isReadFromProgressEvent()) {
            // the first pass only collects data, the second pass writes
            if (suspendLevel == 0) {
                suspendLevel = 1;
                elementDepth = 0;
                closeFileStream();
                run();
                return;
            } else {
                suspendLevel = 0;
                elementDepth = 0;
                elementStack.clear();
            }
        }
        super.finishWrite();
    }

    @Override
    protected void emit(int type, String output) {
        // Example: a type 5 event written first while A() is 0 gets no leading "\n" but sets
        // pendingNewline, so the root start tag is preceded by "\n". A type 3 event after the root
        // closes is itself preceded by "\n".
        if ((type == 5 || type == 3) && A() == 0) {
            if (hasContent)
                writeOutput("\n");
            writeOutput(output);
            pendingNewline = true;
        } else {
            // Empty output neither consumes a pending newline nor sets hasContent.
            if (pendingNewline && c(output) > 0) {
                writeOutput("\n");
                pendingNewline = false;
            }
            writeOutput(output);
        }
        if (!hasContent && c(output) > 0)
            hasContent = true;

    }

}
