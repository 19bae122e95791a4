/*
 * Pairs an offence code with its offence type; both stay null until their setters are called.
 */
package com.selvelin.dbcontoller;

public class Offence {

	private String code;
	private String offenceType;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getOffenceType() {
		return offenceType;
	}

	public void setOffenceType(String offenceType) {
		this.offenceType = offenceType;
	}
}
