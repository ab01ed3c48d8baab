/* Stand-in for PolyScope's URCap API (not served by any registry): only the members this URCap calls, written from its calls. */
package com.ur.urcap.api.domain.data;

import com.ur.urcap.api.domain.variable.GlobalVariable;

public interface DataModel {
	void set(String key, boolean value);

	void set(String key, int value);

	void set(String key, double value);

	void set(String key, String value);

	void set(String key, GlobalVariable value);

	boolean get(String key, boolean defaultValue);

	int get(String key, int defaultValue);

	double get(String key, double defaultValue);

	String get(String key, String defaultValue);

	GlobalVariable get(String key, GlobalVariable defaultValue);

	boolean isSet(String key);

	boolean remove(String key);
}
