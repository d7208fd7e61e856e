/*
 * Expands abbreviated option names before picocli parses them. Each remaining argument that is a
 * case-insensitive prefix of an option name is replaced by the first such name, in option and name
 * order, e.g. --verb becomes --verbose.
 */
package com.solranor.cli.utils;

import java.util.Map;
import java.util.Stack;

import org.apache.commons.lang3.StringUtils;

import picocli.CommandLine;

public class PartialMatchProcessor implements CommandLine.IParameterPreprocessor {

    @Override
    public boolean preprocess(Stack<String> args, CommandLine.Model.CommandSpec commandSpec, CommandLine.Model.ArgSpec argSpec, Map<String, Object> info) {
        Stack<String> reversedArgsFullNames = new Stack<>();  // required to maintain the order
        while (!args.isEmpty()) {
            String newVal = args.peek();
            outer:
            for (CommandLine.Model.OptionSpec option: commandSpec.options()) {
                for (String name : option.names()) {
                    // Option values are checked too, so a value that prefixes an option name is
                    // rewritten, and an empty argument matches the first name.
                    if (StringUtils.startsWithIgnoreCase(name, args.peek())) {
                        newVal = name;
                        break outer;
                    }
                }
            }
            args.pop();
            reversedArgsFullNames.add(newVal);
        }
        // Moving the arguments into a second stack reversed them; moving them back restores their
        // original order.
        while (!reversedArgsFullNames.isEmpty()) {
            args.add(reversedArgsFullNames.pop());
        }
        // False tells picocli to continue normal processing with the rewritten arguments.
        return false;
    }
}
