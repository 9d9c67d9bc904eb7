/*
 * A checked exception that declares only its serial version and carries no message of its own.
 */
package com.gallavo.pay;

public class WSError extends Exception {
	private static final long serialVersionUID = 1L;
}
