/* Stand-in for PolyScope's URCap API (not served by any registry): only the members this URCap calls, written from its calls. */
package com.ur.urcap.api.domain;

/** The host sets the API that PolyScope hands to old URCaps. */
@Deprecated
public final class URCapAPIFacade {
	private static URCapAPI api;

	public static URCapAPI getURCapAPI() {
		if (api == null) throw new IllegalStateException("URCapAPI not available");
		return api;
	}

	public static void setURCapAPI(URCapAPI urCapAPI) {
		api = urCapAPI;
	}
}
