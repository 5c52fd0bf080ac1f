/*
 * Checks the model classes on hand-written JSON: which status needs a gift, the order of the
 * reward chain, and how Cpbinfo handles bad input.
 */
package com.zalvavex.cpb.model;

import static org.junit.Assert.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ModelTest {

	@Test
	public void onlyAWaitingRewardNeedsGot() throws Exception {
		assertTrue(new Reward(new JSONObject("{\"status\":\"waiting\"}")).needGot());
		assertFalse(new Reward(new JSONObject("{\"status\":\"got\"}")).needGot());
		assertFalse(new Reward(new JSONObject("{\"status\":\"none\"}")).needGot());
	}

	@Test
	public void currentRewardIsTheFirstNotGotAndLinksToTheNext() throws Exception {
		// actid is given as a JSON number, and optString turns 2 into "2". The first reward is
		// got, so the current one is the second, whose status "none" is not got; the third follows
		// it and ends the chain.
		Reward r = new Rewardarray(new JSONArray("[{\"status\":\"got\",\"actid\":1},{\"status\":\"none\",\"actid\":2},{\"actid\":3}]")).getCurrentReward();
		assertEquals("2", r.getActid());
		assertEquals("3", r.getNext().getActid());
		assertNull(r.getNext().getNext());
		assertNull(new Rewardarray(new JSONArray("[{\"status\":\"got\"}]")).getCurrentReward());
	}

	@Test
	public void cpbinfoOfNoOrABadAnswerHasNoAds() {
		assertTrue(new Cpbinfo(null).getAds().isEmpty());
		// Null and non-JSON text both end in the constructor's catch, which leaves no ads.
		assertTrue(new Cpbinfo("<html>").getAds().isEmpty());
	}
}
