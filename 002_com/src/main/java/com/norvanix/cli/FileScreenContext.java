/*
 * Writes CLI screen output as plain text to a PrintWriter, with a fixed width of 200 and unbounded
 * height, and ignores styles and screen clears. All append variants route through appendSpaces,
 * which holds back single-space chunks so that spaces directly before a line break are dropped.
 */
package com.norvanix.cli;

import com.google.common.base.Strings;

import java.io.IOException;
import java.io.PrintWriter;

import org.crsh.text.ScreenContext;
import org.crsh.text.Screenable;
import org.crsh.text.Style;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Attach to file
 */
public class FileScreenContext implements ScreenContext {

  private static final Logger log = LoggerFactory.getLogger(FileScreenContext.class);

  private PrintWriter printWriter;
  private String indent = "";

  public FileScreenContext(PrintWriter pw) {
    this.printWriter = pw;
  }

  @Override
  public int getWidth() {
    return 200;
  }

  @Override
  public int getHeight() {
    return Integer.MAX_VALUE;
  }

  @Override
  public void flush() throws IOException {
    printWriter.flush();
  }

  @Override
  public Screenable append(Style style) throws IOException {
    return this;
  }

  @Override
  public Screenable cls() throws IOException {
    return this;
  }

  @Override
  public Appendable append(CharSequence csq) throws IOException {
    appendSpaces(csq);
    return this;
  }

  @Override
  public Appendable append(CharSequence csq, int start, int end) throws IOException {
    appendSpaces(csq.subSequence(start, end));
    return this;
  }

  @Override
  public Appendable append(char c) throws IOException {
    appendSpaces(Character.toString(c));
    return this;
  }

  public void appendSpaces(CharSequence csq) {
    String ch = csq.toString();

    // Only a chunk that is exactly one space is deferred: appending a space, a space and x prints
    // two spaces then x, while a space followed by a newline prints only the newline.
    if (ch.equals(" ")) {
      indent += ch;
    } else if (ch.equals("\n")) {
      printWriter.print(ch);
      indent = "";
    } else {
      if (!Strings.isNullOrEmpty(indent)) {
        printWriter.print(indent);
        indent = "";
      }
      printWriter.print(csq);
    }
  }
}
