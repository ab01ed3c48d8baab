/*
 * Checked exception with no message or fields of its own; SaveLogToUsb declares it among its
 * errors.
 */
package com.fenvenix.urcap.gocator.daemon.impl;

public class UnknownResponseException extends Exception {
}
