/* Stand-in for PolyScope's URCap API (not served by any registry): only the members this URCap calls, written from its calls. */
package com.ur.urcap.api.domain.program.structure;

public class TreeStructureException extends Exception {
	public TreeStructureException(String message) {
		super(message);
	}
}
