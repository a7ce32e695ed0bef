/*
 * Flattens an XML string into a map keyed by tag paths; parse fills it, and getValue and getCount
 * read it, so they need parse to have run. Each key joins bracketed tag names from the root, e.g.
 * [a][b]. A repeated path renames its first value to [a][0][b] and numbers later ones [a][1][b],
 * [a][2][b], with duplicateMap keeping the highest index.
 */
package com.sydalio.lib;

import android.util.Xml;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;

public class SimpleXmlParser {
	private Boolean parsed = false;
	private HashMap<String, String> itemMap;
	private HashMap<String, Integer> duplicateMap;

	public Boolean parse(String xml) {
		parsed = false;
		// Drops whitespace between tags so it does not arrive as TEXT events and overwrite an
		// element's text.
		xml = removeXmlSpace(xml);
		if (xml.equals("")) {
			return false;
		}
		XmlPullParser xmlPullParse = Xml.newPullParser();
		try {
			xmlPullParse.setInput(new StringReader(xml));
			int eventType = xmlPullParse.getEventType();
			String text = "";

			itemMap = new HashMap<String, String>();
			duplicateMap = new HashMap<String, Integer>();

			ArrayList<String> parseItems = new ArrayList<String>();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG
						|| eventType == XmlPullParser.END_TAG) {
					String name = xmlPullParse.getName();
					name = "[" + name + "]";

					if (eventType == XmlPullParser.START_TAG) {
						parseItems.add(name);
					} else {
						String itemKey = getItemKey(parseItems);
						if (duplicateMap.containsKey(itemKey)) {
							int count_next = duplicateMap.get(itemKey) + 1;
							duplicateMap.put(itemKey, count_next);
							itemKey = getItemKey(parseItems, count_next);
						} else if (itemMap.containsKey(itemKey)) {
							itemMap.put(getItemKey(parseItems, 0), itemMap
									.get(itemKey));
							itemMap.remove(itemKey);
							duplicateMap.put(itemKey, 1);
							itemKey = getItemKey(parseItems, 1);
						}
						itemMap.put(itemKey, text);
						parseItems.remove(parseItems.size() - 1);
						// Reset so that a parent closing after its children stores an empty
						// string.
						text = "";
					}
				} else if (eventType == XmlPullParser.TEXT) {
					text = xmlPullParse.getText();
				}
				eventType = xmlPullParse.next();
			}
			parsed = true;
			return true;
		} catch (Exception e) {
			// Any parser error returns false and leaves parsed false.
			return false;
		}
	}

	public Boolean checkParsed() {
		return parsed;
	}

	public int getCount(String item) {
		int returnValue = 0;
		// The stored value is the highest index, so three [a][b] give 2+1=3; a path seen once
		// returns 0.
		if (duplicateMap.containsKey(item)) {
			returnValue = duplicateMap.get(item) + 1;
		}
		return returnValue;
	}

	public String getValue(String item) {
		String returnValue = "";
		if (itemMap.containsKey(item)) {
			returnValue = itemMap.get(item);
		}
		return returnValue;
	}

	private String getItemKey(ArrayList<String> parseItems) {
		return getJoinTagName(parseItems, 0, false);
	}

	private String getItemKey(ArrayList<String> parseItems, int key) {
		return getJoinTagName(parseItems, key, true);
	}

	/**
	 * Builds the key from the open tags; with numberFlag it inserts [key] just before the last
	 * tag.
	 */
	private String getJoinTagName(ArrayList<String> parseItems, int key,
			Boolean numberFlag) {
		String join_tag_name = "";
		int parse_item_length = parseItems.size();
		for (int i = 0; i < parse_item_length; i++) {
			if (numberFlag) {
				if (i == parse_item_length - 1) {
					join_tag_name += "[" + key + "]";
				}
			}
			join_tag_name += parseItems.get(i);
		}
		return join_tag_name;
	}

	private String removeXmlSpace(String xml) {
		String regularExpression = ">[ \t\n\f\r]*<";
		Pattern pattern = Pattern.compile(regularExpression);
		Matcher match = pattern.matcher(xml);
		xml = match.replaceAll("><");
		return xml;
	}
}
