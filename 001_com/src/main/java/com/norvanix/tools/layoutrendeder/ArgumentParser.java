/*
 * Turns command-line tokens into a name-to-value map. A token starting with "--" must name an
 * option of two or more characters, and a token starting with a single "-" must name a
 * one-character option. A name without the separator is accepted only if it was declared as a
 * flag. Any token without a leading dash is stored under EMPTY_KEY. For example, with separator
 * "=", the token "-n=3" is stripped to "n=3", split into "n" and "3", and stored because "n" is a
 * known one-character name.
 */
package com.norvanix.tools.layoutrendeder;

import com.google.common.collect.Sets;

import gov.nist.core.NameValue;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ArgumentParser {
    public static final String EMPTY_KEY = "";
    private final Set<String> optionNames;
    private final Set<String> flagNames;
    private final String separator;

    public ArgumentParser(String separator, String[] optionNames, String[] flagNames) {
        this.optionNames = Sets.newHashSet(optionNames);
        this.separator = separator;
        this.flagNames = Sets.newHashSet(flagNames);
        // Flag names are added to the option set so the name checks in parseArgs accept flags;
        // flagNames alone decides in parseArg whether a missing separator is allowed.
        this.optionNames.addAll(this.flagNames);
    }

    public Map<String, String> parseArgs(String[] args) {
        Map<String, String> result = new HashMap<>();
        for (String arg : args) {
            // "--" must be tested before "-", since every double-dash token also starts with a
            // single dash.
            if (arg.startsWith("--")) {
                String options = arg.substring("--".length());
                Map.Entry<String, String> option = parseArg(options);
                if (optionNames.contains(option.getKey()) && option.getKey().length() >= 2) {
                    result.put(option.getKey(), option.getValue());
                } else {
                    throw new IllegalArgumentException("Argument parse exception: illegal argument " + options);
                }
            } else if (arg.startsWith("-")) {
                String options = arg.substring("-".length());
                Map.Entry<String, String> option = parseArg(options);
                if (optionNames.contains(option.getKey()) && option.getKey().length() == 1) {
                    result.put(option.getKey(), option.getValue());
                } else {
                    throw new IllegalArgumentException("Argument parse exception: illegal argument " + options);
                }
            } else {
                // Only one positional value survives: a later token without a dash overwrites an
                // earlier one.
                result.put(EMPTY_KEY, arg);
            }
        }
        return result;
    }

    private Map.Entry<String, String> parseArg(String arg) {
        // Splits at the first separator, so with "=" the text "a=b=c" gives key "a" and value
        // "b=c".
        int separatorIdx = arg.indexOf(separator);
        if (separatorIdx == -1) {
            if (flagNames.contains(arg)) {
                // A flag gets an empty value, so callers test its presence with containsKey.
                return new NameValue(arg, "");
            } else {
                // A non-flag name without a separator fails here, before the name check in
                // parseArgs, so it reports a pair-format error rather than an illegal argument.
                throw new IllegalArgumentException("Argument parse exception: incorrect format of pair " + arg);
            }
        } else {
            String key = arg.substring(0, separatorIdx);
            String value = arg.substring(separatorIdx + 1);
            return new NameValue(key, value);
        }
    }
}
