/* Stand-in for PolyScope's URCap API (not served by any registry): only the members this URCap calls, written from its calls. */
package com.ur.urcap.api.ui.component;

public interface LabelComponent {
	void setText(String text);

	void setImage(java.awt.Image image);

	void setEnabled(boolean enabled);

	void setVisible(boolean visible);
}
