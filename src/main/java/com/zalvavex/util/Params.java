/*
 * An ordered list of name and value pairs that HttpUtils.createPara reads directly; duplicate
 * names are kept.
 */
package com.zalvavex.util;

import java.util.ArrayList;
import java.util.List;

public class Params {

	final List<String[]> pairs = new ArrayList<String[]>();

	public void addParameter(String name, String value) {
		pairs.add(new String[] { name, value });
	}
}
