package com.zendanix.messaging.util;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Simple Text Variable parser.
 */
public class TextVariableParser {

    public final static char DEFAULT_END_CHAR = '}';

    public final static char DEFAULT_START_CHAR = '{';

    public final static char DEFAULT_MARKER = '$';

    private final String prefix;
    private final Pattern pattern;
    private final String suffix;

    /**
     * Creates a new parser using the provided starting and ending CHARACTER.
     * 
     * @param marker
     *            Variable Marker CHARACTER
     * @param startChar
     *            Starting CHARACTER
     * @param endChar
     *            Ending CHARACTER
     */
    protected TextVariableParser(char marker, char startChar, char endChar) {
        // Build prefix (marker + startChar chars quoted)
        StringBuilder prefixSb = new StringBuilder().append(marker).append(startChar);
        // Pattern.quote makes the marker and start characters match literally, since '$' and '{'
        // are regex metacharacters.
        this.prefix = Pattern.quote(prefixSb.toString());

        // Build suffix
        this.suffix = Pattern.quote(String.valueOf(endChar));

        // Build the match pattern.
        StringBuilder exclusionSb = new StringBuilder(prefixSb.toString()).append(endChar);
        // Variable names are one or more characters other than the marker, start or end character.
        // So "${}" is not matched, and in "${a${b}}" only "${b}" matches.
        StringBuilder variableSb = new StringBuilder("[^").append(Pattern.quote(exclusionSb.toString())).append("]+");
        StringBuilder patternBuilder = new StringBuilder(this.prefix);
        patternBuilder.append("(").append(variableSb).append(")");
        patternBuilder.append(this.suffix);
        // With the defaults the pattern is \Q${\E([^\Q${}\E]+)\Q}\E, and group 1 is the variable
        // name.
        this.pattern = Pattern.compile(patternBuilder.toString());
    }

    /**
     * Creates a new parser using the provided markerChar and the default
     * starting ({) and ending (}) CHARACTER chars.
     * 
     * @param markerChar
     *            Variable marker CHARACTER
     */
    public TextVariableParser(char markerChar) {
        this(markerChar, DEFAULT_START_CHAR, DEFAULT_END_CHAR);

    }

    /**
     * Creates a new parser using the default starting ({) and ending (})
     * CHARACTER chars and $ as the default marker.
     */
    public TextVariableParser() {
        this(DEFAULT_MARKER, DEFAULT_START_CHAR, DEFAULT_END_CHAR);
    }

    /**
     * Performs the placeholder rendering for the provided input String.
     * 
     * @param inputString
     *            String to be checked for embedded variables
     * @param values
     *            Properties object holding values for the variables to be
     *            replaced.
     * @return Modified String with all variables replaced with their correct
     *         values.
     * @throws PropertyNotFoundException
     *             If the variable cannot be resolved by the current instance.
     */
    public String renderValue(String inputString, Properties values) throws PropertyNotFoundException {
        // Match the pattern
        Matcher m = pattern.matcher(inputString);

        // Buffer for the modified string
        StringBuffer result = new StringBuffer();

        // Check all occurrences
        while (m.find()) {
            // The name is looked up exactly as written, with no trimming, so "${ user }" looks up
            // " user ". For example, "Hello ${user}" with user=Bob gives "Hello Bob".
            String variableValue = values.getProperty(m.group(1));
            if (variableValue == null) {
                // The first unresolved variable aborts the whole render and no partial result is
                // returned.
                throw new PropertyNotFoundException(m.group(1));
            }
            // quoteReplacement keeps '$' and '\' in values literal. Replaced values are not
            // scanned again, so a value containing "${x}" stays as is.
            m.appendReplacement(result, Matcher.quoteReplacement(variableValue));
        }
        m.appendTail(result);

        // Return the modified string
        return result.toString();
    }
}
