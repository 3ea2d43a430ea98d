/*
 * Writes this machine's server id, from License.createServerId, to the file named by the first
 * argument, creating the file if needed. Exceptions are caught without output, so a failure inside
 * createServerId leaves the file truncated to empty.
 */
package com.norvanix.licenser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Creates a server id by this server
 */
public class CreateServerId {

    public static void main(String[] args) {

        // The path argument is required and is not checked before use.
        File file = new File(args[0]);

        License license = new License();
        try {
            if (!file.exists()) {
                file.createNewFile();
            }

            FileOutputStream out = null;

            try {
                out = new FileOutputStream(file);
                out.write(license.createServerId().getBytes());
            } catch (Exception e) {
            } finally {
                if (out != null) {
                    out.close();
                }
            }
        } catch (IOException e) {
        }
    }
}
