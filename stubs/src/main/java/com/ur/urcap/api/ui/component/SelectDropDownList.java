/* Stand-in for PolyScope's URCap API (not served by any registry): only the members this URCap calls, written from its calls. */
package com.ur.urcap.api.ui.component;

public interface SelectDropDownList {
	void addItem(Object item);

	void removeAllItems();

	void selectItem(Object item);

	void selectItemAtIndex(int index);

	Object getSelectedItem();

	int getSelectedIndex();

	void setEnabled(boolean enabled);
}
