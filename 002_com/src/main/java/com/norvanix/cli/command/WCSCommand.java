/*
 * Base class for CLI commands with helpers shared by subclasses. It derives the command name and
 * operation string, splits argument strings and prompts for yes or no. It also writes lines, map
 * rows and map tables either to the invocation context or, through FileScreenContext, to a
 * PrintWriter.
 */
package com.norvanix.cli.command;

import com.norvanix.cli.FileScreenContext;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import org.crsh.cli.Named;
import org.crsh.command.BaseCommand;
import org.crsh.command.InvocationContext;
import org.crsh.text.RenderAppendable;
import org.crsh.text.renderers.MapRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class to implement commands.
 *
 */
public abstract class WCSCommand extends BaseCommand {

  protected static final Logger log = LoggerFactory.getLogger("WCSCommand");

    public String getOperation(String subOperation) {
        // Example: for a class named grep, main gives grep and list gives grep list.
        if (subOperation.equals("main")) {
        return getName();
    }
        return getName() + " " +  subOperation;
    }

    public String getName() {
        Class clazz = this.getClass();
        // The Named annotation's value is used when present, otherwise the simple class name.
        if (clazz.getAnnotation(Named.class) != null) {
            return ((Named) clazz.getAnnotation(Named.class)).value();
        } else {
            return clazz.getSimpleName();
        }
  }

  public List<String> parseArguments(String arg, String delimiter) {
    if (Strings.isNullOrEmpty(arg) || Strings.isNullOrEmpty(delimiter)) {
        return null;
    }
    // The delimiter is a regular expression, and split drops trailing empty pieces, so a,b,, with
    // a comma delimiter gives [a, b]; the list from Arrays.asList has a fixed size.
    String[] resultArray = arg.split(delimiter);
    List<String> result = Arrays.asList(resultArray);
    return result;
  }

    public int[] parseIntArguments(String arg, String delimiter) {
        if (Strings.isNullOrEmpty(arg) || Strings.isNullOrEmpty(delimiter)) {
            return new int[]{};
        }
        String[] stringArray = arg.split(delimiter);
        int[] result = new int[stringArray.length];
        int i = 0;
        for (String s: stringArray) {
           // Each piece is trimmed, so 1, 2 ,3 gives [1, 2, 3]; an empty or non-numeric piece,
           // such as the middle of 1,,2, throws NumberFormatException.
           result[i++] = Integer.parseInt(s.trim());
        }
        return result;
    }

    /**
     * Provide string to context
     *
     * @param context context
     * @param s string to provide
     */
    protected void printLn(InvocationContext<Map> context, String s) {
        try {
            // The newline is added here and each line is flushed at once; an IOException is only
            // logged.
            context.append(s + "\n");
            context.flush();
        } catch (IOException e) {
            log.warn("Failed to provide string for context " + context.toString());
        }
    }

    protected boolean askUserYesNo(final String msg, final InvocationContext<Map> context)
        throws IOException, InterruptedException {

        while (true) {
            String line = context.readLine(msg, true);
            if (line == null) {
                // Input ended without an answer; treat it as "no".
                return false;
            }
            // Only an exact, case-sensitive yes or no ends the loop, and any other answer asks
            // again.
            if ("yes".equals(line)) {
                return true;
            } else if ("no".equals(line)) {
                return false;
            }
        }
    }


  protected void provideMapTable(PrintWriter writer, Set<? extends java.util.Map<?, ?>> coll) {
      try {
          MapRenderer renderer = new MapRenderer();
          // The set is copied into a list to give MapRenderer an iterator, and the table is
          // rendered through FileScreenContext at its width of 200 before reaching the writer.
          renderer.renderer(new ArrayList<java.util.Map<?, ?>>(coll).iterator()).render(new RenderAppendable(new FileScreenContext(writer)));
      } catch (Exception e) {
          log.warn("Failed to provide row to CLI context!");
      }
  }

    /**
    * Provide table of maps to context
    *
    * @param context context
    * @param coll table to provide
    */
    protected void provideMapTable(InvocationContext<Map> context, Set<? extends java.util.Map<?, ?>> coll) {
        try {
            // The try surrounds the whole loop, so the first failing row stops the remaining rows
            // from being provided.
            for (Map row : coll) {
              context.provide(row);
            }
        } catch (Exception e) {
            log.warn("Failed to provide row to CLI context!");
        }
    }

    /**
    * Provide map to context
    *
    * @param context context
    * @param row row to provide
    */
    protected void provideMapRow(InvocationContext<Map> context, java.util.Map<?,?> row) {
        try {
            context.provide(row);
        } catch (Exception e) {
            log.warn("Failed to provide row to CLI context!");
        }
    }


}
