/* Stand-in for PolyScope's URCap API (not served by any registry): only the members this URCap calls, written from its calls. */
package com.ur.urcap.api.contribution;

public interface InstallationNodeService {
	InstallationNodeContribution createInstallationNode(com.ur.urcap.api.domain.URCapAPI api, com.ur.urcap.api.domain.data.DataModel model);

	String getTitle();

	java.io.InputStream getHTML();
}
