/*
 * Selects which CLI server configuration, V1 or V2, to start.
 */
package com.norvanix.cli;

public enum CliVersion {
    V1,
    V2
}
