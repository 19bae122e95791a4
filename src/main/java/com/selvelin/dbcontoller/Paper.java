/*
 * Holds one paper: its code, its name, its type (such as Objective or Essay), and the code of the
 * subject it belongs to, all fixed when the object is made.
 */
package com.selvelin.dbcontoller;

public class Paper {

	private String paperCode;
	private String paperName;
	private String paperType;
	private String subjectCode;

	public Paper(String paperCode, String paperName, String paperType, String subjectCode) {
		this.paperCode = paperCode;
		this.paperName = paperName;
		this.paperType = paperType;
		this.subjectCode = subjectCode;
	}

	public String getPaperCode() {
		return paperCode;
	}

	public String getPaperName() {
		return paperName;
	}

	public String getPaperType() {
		return paperType;
	}

	public String getSubjectCode() {
		return subjectCode;
	}
}
