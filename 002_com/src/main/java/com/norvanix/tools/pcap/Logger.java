/*
 * Minimal console logger for the pcap tools. info prints only when its level is at most the
 * verbose setting, so info with level 3 is dropped at verbose 2. error always goes to standard
 * error, and debug prints only when the debug flag is set. Each line carries the current thread's
 * name, and every method holds the logger's lock.
 */
package com.norvanix.tools.pcap;

public class Logger {
    private int verbose;
    private boolean debug;

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public int getVerbose() {
        return verbose;
    }

    public void setVerbose(int verbose) {
        this.verbose = verbose;
    }

    synchronized void info(String message, int level){
        if (this.verbose >= level){
            System.out.println("[INFO] - " + Thread.currentThread().getName() + " - " +  message);
        }
    }

    synchronized void error(String message){
        System.err.println("[ERROR] - " + Thread.currentThread().getName() + " - " + message);
    }

    synchronized void debug(String message){
        if (isDebug()){
                System.out.println("[DEBUG] - " + Thread.currentThread().getName() + " - " + message);
        }
    }
}
