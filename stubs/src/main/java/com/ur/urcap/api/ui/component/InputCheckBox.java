/* Stand-in for PolyScope's URCap API (not served by any registry): only the members this URCap calls, written from its calls. */
package com.ur.urcap.api.ui.component;

public interface InputCheckBox {
	void setText(String text);

	boolean isSelected();

	void setSelected(boolean selected);

	void setVisible(boolean visible);
}
