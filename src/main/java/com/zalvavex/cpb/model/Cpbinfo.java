/*
 * Parses an answer of the form {"val":[ad, ...]} into a list of Adinfo, in array order.
 */
package com.zalvavex.cpb.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Cpbinfo {

	private List<Adinfo> ads = new ArrayList<Adinfo>();

	/** no ads when the answer is null or can't be parsed */
	public Cpbinfo(String cpb) {
		try {
			JSONArray val = new JSONObject(cpb).getJSONArray("val");
			for (int i = 0; i < val.length(); i++)
				ads.add(new Adinfo(val.getJSONObject(i)));
		} catch (Exception e) {
			// This also drops ads already parsed when a later element fails, so the list is either
			// complete or empty.
			ads.clear();
		}
	}

	public List<Adinfo> getAds() {
		return ads;
	}
}
