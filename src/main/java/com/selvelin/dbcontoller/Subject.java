/*
 * Holds a subject code and name. CandidateDetail fills both with the code when it builds a
 * candidate's subject list.
 */
package com.selvelin.dbcontoller;

public class Subject {

	// Read directly by Attendance.isSubjectRegistered
	String subjectCode;
	private String subjectName;

	public Subject(String subjectCode, String subjectName) {
		this.subjectCode = subjectCode;
		this.subjectName = subjectName;
	}

	public String getSubjectCode() {
		return subjectCode;
	}

	public String getSubjectName() {
		return subjectName;
	}
}
