/*
 * Fills the caller's list with drawable ids read from the rui_theme XML resource. Only "public"
 * tags of type drawable whose name starts with z_theme_icon0 are kept, appended in document order.
 * Parse errors are logged and the parser is always closed.
 */
package com.dorletec.phone.launcher.theme.a1371463536140;

import android.content.Context;
import android.content.res.XmlResourceParser;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

public class ThemeXmlParse {
	
	public static void getThemeIcon(Context context, ArrayList<Integer> lists) {
		XmlResourceParser xml = context.getResources().getXml(R.xml.rui_theme);
		try {
			int eventType = xml.getEventType();
			while (eventType != XmlResourceParser.END_DOCUMENT) {
				String name;
				switch (eventType) {
				case XmlResourceParser.START_TAG:
					name = xml.getName();
					if (name.equals("public")) {
						String type = xml.getAttributeValue(null, "type");
						String nameStr = xml.getAttributeValue(null, "name");
						String idStr = xml.getAttributeValue(null, "id");
						// Ids are hexadecimal with an optional 0x prefix; "0x1a" becomes "1a" and
						// parses to 26.
						if (idStr.startsWith("0x")) {
							idStr = idStr.substring(2);
						}
						int idValue = Integer.parseInt(idStr, 16);// 转换成整型
						if (type.equals("drawable")) {
							if (nameStr.startsWith("z_theme_icon0")) {
								lists.add(idValue);
							}
						}
					}
					break;
				}
				try {
					eventType = xml.next();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} finally {
			// Closed in finally so the resource parser is released on both normal and error exits.
			xml.close();
		}
	}
}
