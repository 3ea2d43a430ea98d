/*
 * Roles for FrepService: with SERVER, packets go to the database connection, otherwise to the
 * event sender.
 */
package com.norvanix.frep;

public enum FrepRole {
    CLIENT,
    SERVER
}
