/*
 * Start-and-stop contract in which stop receives the error that ended the component, or null.
 */
package com.norvanix.media.transponder;

public interface Lifecycle {

    void start() throws Exception;
    
    void stop(Throwable error);
}
