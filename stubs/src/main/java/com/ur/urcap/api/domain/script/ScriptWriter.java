/* Stand-in for PolyScope's URCap API (not served by any registry): only the members this URCap calls, written from its calls. */
package com.ur.urcap.api.domain.script;

import com.ur.urcap.api.domain.variable.GlobalVariable;

public interface ScriptWriter {
	void assign(String variableName, String expression);

	void assign(GlobalVariable variable, String expression);

	void appendLine(String scriptLine);

	void ifCondition(String expression);

	void ifNotCondition(String expression);

	void elseIfCondition(String expression);

	void elseCondition();

	void whileCondition(String expression);

	void end();

	void writeChildren();
}
