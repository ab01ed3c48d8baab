/* Stand-in for PolyScope's URCap API (not served by any registry): only the members this URCap calls, written from its calls. */
package com.ur.urcap.api.ui.component;

public interface InputEvent {
	enum EventType { ON_PRESSED, ON_RELEASED, ON_CHANGE }

	EventType getEventType();
}
