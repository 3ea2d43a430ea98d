/*
 * Command-line helper that splits a log file into records on a delimiter pattern. It copies the
 * records that contain a filter text to a new file and counts the records that contain the word
 * Exception. The file is read in 16 KB buffers. scanChunk splits each buffer joined to the
 * leftover from the previous one, and keeps the trailing piece in reminder because that piece may
 * continue in the next buffer. analyze then handles that last piece and appends a dashed footer
 * line followed by the count.
 */
package com.norvanix.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ExceptionLogAnalyzer {


    /**
     * State is static, so a second analyze call in the same process continues with the previous
     * count.
     */
    private static String delimiter;
    private static String filter;

    private static String reminder = "";
    private static int exceptionCount = 0;


    /**
     * Expects exactly three arguments: the input path, the delimiter and the filter text. The
     * delimiter is a regular expression, since it goes to String.split. The output path is the
     * input path plus a day-month-year stamp and .analyzed, and an existing file there is
     * overwritten.
     */
    public static void analyze(String[] args) {

        if (args.length != 3) {
            System.out.print("Error: No arguments");
            return;
        }

        delimiter = args[1];
        filter = args[2];

        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");

        File in = new File(args[0]);
        File out = new File(args[0] + "-" + formatter.format(new Date()) + ".analyzed");

        FileOutputStream fo = null;

        try {
            if (!in.exists()) {

                System.out.print("Error:File '" + args[0] + "' does not exist");
                return;
            }

            // Create file if it does not exist
            if (!out.exists())
                out.createNewFile();

            fo = new FileOutputStream(out);

            byte[] buffer = new byte[16384];
            int bytesRead;

            FileInputStream fi = new FileInputStream(in);

            while ((bytesRead = fi.read(buffer)) > 0) {
                String bufStr = new String(buffer, 0, bytesRead);

                scanChunk(bufStr, fo);

            }

            if (reminder.indexOf(filter) != -1)
                fo.write(reminder.getBytes());
            if (reminder.indexOf("Exception") != -1)
                exceptionCount += 1;
            reminder = "";

            String footer = "------------------------------\n";

            fo.write(footer.getBytes());


            String stats = exceptionCount + "";

            fo.write(stats.getBytes());

        } catch (Exception e) {
            System.out.println("Error:" + e);
        } finally {
            if (fo != null) {
                try {
                    fo.close();
                } catch (IOException e) {
                }
            }
        }

        System.out.println("Analyze '" + args[0] + "' complete");

    }

    private static void scanChunk(String chunk, FileOutputStream out) {

        try {

            // Example: with reminder "x", chunk "y|z|w" and delimiter "\\|", the split gives "xy",
            // "z" and "w"; xy and z are checked now, and w becomes the new reminder.
            String[] containers = (reminder + chunk).split(delimiter);

            for (int i = 0; i < containers.length - 1; i++) {
                String sContainer = containers[i];

                if (sContainer.indexOf(filter) != -1) {

                    // Matching records are written back to back, with neither the delimiter nor
                    // any other separator between them.
                    out.write(sContainer.getBytes());
                }

                if (sContainer.indexOf("Exception") != -1) {

                    exceptionCount += 1;
                }


            }

            // The final piece is held back here; after the whole file is read, analyze writes
            // and counts the last record.
            reminder = containers[containers.length - 1];


        } catch (IOException e) {
            System.out.println("Error: IOException");
        }

    }

}
