/*
 * Offers a default shared instance and creates new ones; instances hold no fields of their own.
 */
package com.norvanix.media;

@Deprecated
public class SharedFactory {

    /**
     * Default shared factory instance
     */
    public static SharedFactory INSTANCE = new SharedFactory();

    public static SharedFactory createInstance() {
        return new SharedFactory();
    }
}
