/* Stand-in for PolyScope's URCap API (not served by any registry): only the members this URCap calls, written from its calls. */
package com.ur.urcap.api.domain.value.expression;

public class InvalidExpressionException extends Exception {
	public InvalidExpressionException(String message) {
		super(message);
	}
}
