/*
 * Keeps one app's rewards as a linked chain in the JSON array's order and finds the first one not
 * yet got.
 */
package com.zalvavex.cpb.model;

import org.json.JSONArray;
import org.json.JSONException;

/** the rewards of one app, each linked to the next */
public class Rewardarray {

	private Reward first = null;

	public Rewardarray(JSONArray jarr) throws JSONException {
		// Walking from the end and prepending keeps array order: for [A, B, C], C is linked first,
		// then B, then A, giving A, B, C.
		for (int i = jarr.length() - 1; i >= 0; i--) {
			Reward r = new Reward(jarr.getJSONObject(i));
			r.next = first;
			first = r;
		}
	}

	public String getToapp() {
		return first.getToapp();
	}

	/** the first reward whose gift is not sent yet, null when all are */
	public Reward getCurrentReward() {
		for (Reward r = first; r != null; r = r.next) {
			if (!r.isGot())
				return r;
		}
		return null;
	}
}
