/* Stand-in for PolyScope's URCap API (not served by any registry): only the members this URCap calls, written from its calls. */
package com.ur.urcap.api.domain;

public interface URCapAPI {
	ProgramAPIProvider getProgramAPIProvider();

	Object getInstallationNode(Class<?> installationNodeType);

	com.ur.urcap.api.domain.program.ProgramModel getProgramModel();

	com.ur.urcap.api.domain.variable.VariableModel getVariableModel();

	SoftwareVersion getSoftwareVersion();
}
