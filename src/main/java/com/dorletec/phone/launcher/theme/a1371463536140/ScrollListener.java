/*
 * Of these callbacks, ScrollLayout only calls scrollToScreen, with the clamped page index.
 */
package com.dorletec.phone.launcher.theme.a1371463536140;

/**
 * Told by ScrollLayout where its pages have been scrolled to.
 */
public interface ScrollListener {
	void scrollToTop();

	void scrollToMiddle();

	void scrollToBottom();

	void scrollToScreen(int whichScreen);
}
