/*
 * Holds one ad read from a JSON object: its link, image URL, name, target app and three log URLs.
 * optString gives an empty string for a missing key, so the getters never return null.
 */
package com.zalvavex.cpb.model;

import org.json.JSONObject;

public class Adinfo {

	private String link;
	private String img1;
	private String name;
	private String toapp;
	private String cpb_clk_log;
	private String xd_clk_log;
	private String xd_imp_log;

	/**
	 * The object is read once here; the getters only return these copies, and nothing sets the
	 * fields later.
	 */
	public Adinfo(JSONObject json) {
		link = json.optString("link");
		img1 = json.optString("img1");
		name = json.optString("name");
		toapp = json.optString("toapp");
		cpb_clk_log = json.optString("cpb_clk_log");
		xd_clk_log = json.optString("xd_clk_log");
		xd_imp_log = json.optString("xd_imp_log");
	}

	public String getLink() {
		return link;
	}

	public String getImg1() {
		return img1;
	}

	public String getName() {
		return name;
	}

	public String getToapp() {
		return toapp;
	}

	public String getCpb_clk_log() {
		return cpb_clk_log;
	}

	public String getXd_clk_log() {
		return xd_clk_log;
	}

	public String getXd_imp_log() {
		return xd_imp_log;
	}
}
