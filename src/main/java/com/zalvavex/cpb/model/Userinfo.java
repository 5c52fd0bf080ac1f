/*
 * Holds one uid string in a lazily created, process-wide instance; it stays null until something
 * sets it.
 */
package com.zalvavex.cpb.model;

public class Userinfo {

	private static Userinfo instance = null;
	private String uid = null;

	private Userinfo() {}

	public static synchronized Userinfo getInstance() {
		if (instance == null)
			instance = new Userinfo();
		return instance;
	}

	public String getUserinfo() {
		return uid;
	}

	public void setUserinfo(String uid) {
		this.uid = uid;
	}
}
