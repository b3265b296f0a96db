/*
 * Holds a single drawable resource id.
 */
package com.dorletec.phone.launcher.theme.a1371463536140;

public class ThemeChooseData {
	
	private int drawableId;

	public int getDrawableId() {
		return drawableId;
	}

	public void setDrawableId(int drawableId) {
		this.drawableId = drawableId;
	}
	
}
