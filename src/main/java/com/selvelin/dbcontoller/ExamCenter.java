/*
 * Holds an exam centre's id, name and code from the constructor. custid, the centre's custodian
 * point id, is set separately and stays null until setCustid.
 */
package com.selvelin.dbcontoller;

public class ExamCenter {

	private String id;
	private String name;
	private String code;
	private String custid;

	public ExamCenter(String id, String name, String code) {
		this.id = id;
		this.name = name;
		this.code = code;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getCode() {
		return code;
	}

	public String getCustid() {
		return custid;
	}

	public void setCustid(String custid) {
		this.custid = custid;
	}
}
