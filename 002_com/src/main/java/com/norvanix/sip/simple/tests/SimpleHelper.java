/*
 * Declares an empty public class with no fields or methods.
 */
package com.norvanix.sip.simple.tests;

public class SimpleHelper {
}
