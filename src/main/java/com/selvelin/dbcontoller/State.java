/*
 * Holds a state's id and name, fixed when the object is made.
 */
package com.selvelin.dbcontoller;

public class State {

	private String id;
	private String name;

	public State(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
