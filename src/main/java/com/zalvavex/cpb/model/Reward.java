/*
 * One reward read from JSON. Its status is compared against "waiting" and "got", and Rewardarray
 * chains rewards through the package-private field next.
 */
package com.zalvavex.cpb.model;

import org.json.JSONObject;

/** a gift that the app appid gives when the user reaches the event in the app toapp */
public class Reward {

	private static final String WAITING = "waiting";	//event achieved
	private static final String GOT = "got";	//gift sent

	private String appid;
	private String toapp;
	private String gid;
	private String actid;
	private String event;
	private String status;
	/**
	 * This is set only by Rewardarray while it builds the chain; null marks the last reward.
	 */
	Reward next = null;

	public Reward(JSONObject json) {
		appid = json.optString("appid");
		toapp = json.optString("toapp");
		gid = json.optString("gid");
		actid = json.optString("actid");
		event = json.optString("event");
		status = json.optString("status");
	}

	/**
	 * Only "waiting" counts: "got", any other status and a missing one all give false, as
	 * ModelTest checks.
	 */
	public boolean needGot() {
		return WAITING.equals(status);
	}

	boolean isGot() {
		return GOT.equals(status);
	}

	/** the next reward of the same app */
	public Reward getNext() {
		return next;
	}

	public String getAppid() {
		return appid;
	}

	public String getToapp() {
		return toapp;
	}

	public String getGid() {
		return gid;
	}

	public String getActid() {
		return actid;
	}

	public String getEvent() {
		return event;
	}
}
