/* Stand-in for PolyScope's URCap API (not served by any registry): only the members this URCap calls, written from its calls. */
package com.ur.urcap.api.contribution;

public interface ProgramNodeService {
	String getId();

	String getTitle();

	java.io.InputStream getHTML();

	boolean isDeprecated();

	boolean isChildrenAllowed();

	ProgramNodeContribution createNode(com.ur.urcap.api.domain.URCapAPI api, com.ur.urcap.api.domain.data.DataModel model);
}
