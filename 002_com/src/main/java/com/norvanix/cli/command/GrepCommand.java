/*
 * Grep command for the CLI pipeline that passes on only the output lines matching a regular
 * expression. The returned pipe acts as a screen context and collects appended text and styles per
 * line. When a newline completes a line, the whole line is tested with find(), and close handles a
 * last line without a newline.
 */
package com.norvanix.cli.command;

import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.crsh.cli.Argument;
import org.crsh.cli.Command;
import org.crsh.cli.Named;
import org.crsh.cli.Usage;
import org.crsh.command.Pipe;
import org.crsh.command.ScriptException;
import org.crsh.text.ScreenContext;
import org.crsh.text.Screenable;
import org.crsh.text.Style;
import org.crsh.util.Utils;

@Usage("Grep commands")
@Named("grep")
public class GrepCommand extends WCSCommand {

  static final char CR = '\n';

  /**
   * Performs a grep.
   */
  @Command
  @Usage("search file(s) for lines that match a pattern")
  public Pipe<Void, Object> main(
    @Argument
    @Usage("the search pattern")
    String regex) {
    // A null pattern becomes the empty regex, which matches every line.
    return new impl(Pattern.compile(regex != null ? regex : "").matcher(""));
  }

  static class impl extends Pipe<Void, Object> implements ScreenContext {

    final Matcher matcher;

    /** Current line. */
    StringBuffer line = new StringBuffer();

    /**
     * Chunks of the current line in append order, both text and Style objects, held until the
     * line's match result is known.
     */
    ArrayList<Object> buffer = new ArrayList<Object>();

    impl(Matcher matcher) {
      this.matcher = matcher;
    }

    @Override
    public void provide(Void element) throws ScriptException, IOException {
      // Does nothing - objects are provided later on
    }

    @Override
    public int getWidth() {
      return context.getWidth();
    }

    @Override
    public int getHeight() {
      return context.getHeight();
    }

    @Override
    public Appendable append(char c) throws IOException {
      return append("" + c);
    }

    @Override
    public Appendable append(CharSequence csq) throws IOException {
      int prev = 0;
      while (true) {
        // Each pass consumes text up to and including the next newline, and text after the last
        // newline stays buffered for a later append or close.
        int pos = Utils.indexOf(csq, prev, CR);

        if (pos == -1) {
          // Probable mem leak if CR never found
          CharSequence a = csq.subSequence(prev, csq.length());
          line.append(a);
          buffer.add(a);
          break;
        } else {
          CharSequence a = csq.subSequence(prev, pos + 1);
          line.append(a);
          buffer.add(a);
          boolean found = matcher.reset(line).find();
          for (Object chunk : buffer) {
            // On a non-matching line only style chunks go downstream. With pattern a, appending
            // ab, a newline and cd forwards the chunk ab with its newline and keeps cd buffered.
            if (found || !(chunk instanceof CharSequence)) {
              try {
                context.provide(chunk);
              } catch (Exception e) {
                e.printStackTrace();
              }
            }
          }
          buffer.clear();
          line.setLength(0);
          prev = pos + 1;
        }
      }

      return this;
    }

    @Override
    public Appendable append(CharSequence csq, int start, int end) throws IOException {
      CharSequence s = csq.subSequence(start, end);
      return append(s);
    }

    @Override
    public Screenable append(Style style) throws IOException {
      buffer.add(style);
      return this;
    }

    @Override
    public Screenable cls() throws IOException {
      line.setLength(0);
      buffer.clear();
      context.cls();
      return this;
    }

    @Override
    public void close() throws Exception {
      // The unterminated last line is tested once, and if it does not match, its styles are
      // dropped along with its text, unlike a non-matching line in append.
      matcher.reset(line);
      if (matcher.find()) {
        for (Object chunk : buffer) {
          try {
            context.provide(chunk);
          } catch (Exception e) {
            log.error(e.getMessage(), e);
          }
        }
        context.flush();
      }
      super.close();
    }
  }
}
