/*
 * Holds a custodian point's id and name, both set once in the constructor, with no setters.
 */
package com.selvelin.dbcontoller;

public class CustodianPont {

	private String id;
	private String name;

	public CustodianPont(String id, String name) {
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
