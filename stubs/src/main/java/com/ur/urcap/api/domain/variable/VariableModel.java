/* Stand-in for PolyScope's URCap API (not served by any registry): only the members this URCap calls, written from its calls. */
package com.ur.urcap.api.domain.variable;

public interface VariableModel {
	VariableFactory getVariableFactory();
}
