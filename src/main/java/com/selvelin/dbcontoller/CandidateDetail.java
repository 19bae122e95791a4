/*
 * Holds one candidate's row: identity, exam number, personal details, nine subject slots, a
 * passport field and two fingerprint byte arrays, each with a getter and setter.
 * getRegisteredSubjectDetails turns the nine slots into Subject objects, keeping slot order and
 * skipping slots that hold "N/A". The getters and setters store and return the same references, so
 * a fingerprint array handed in or out is shared with the caller, not copied.
 */
package com.selvelin.dbcontoller;

import java.util.ArrayList;

public class CandidateDetail {

	private String id;
	private String candid;
	private String name;
	/**
	 * Kept as read from the row; the tests store one with a trailing space, and lookups by exam
	 * number still find it.
	 */
	private String examNum;
	private String gender;
	private String dob;
	/**
	 * Slots 1 to 9 hold a subject code, or "N/A" where the row's column was null, as the tests
	 * read back.
	 */
	private String subject1;
	private String subject2;
	private String subject3;
	private String subject4;
	private String subject5;
	private String subject6;
	private String subject7;
	private String subject8;
	private String subject9;
	private String passport;
	/**
	 * Raw fingerprint template bytes from the row; getLeftFinger and getRightFinger return this
	 * very array.
	 */
	private byte[] leftFinger;
	private byte[] rightFinger;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCandid() {
		return candid;
	}

	public void setCandid(String candid) {
		this.candid = candid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getExamNum() {
		return examNum;
	}

	public void setExamNum(String examNum) {
		this.examNum = examNum;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getDob() {
		return dob;
	}

	public void setDob(String dob) {
		this.dob = dob;
	}

	public String getSubject1() {
		return subject1;
	}

	public void setSubject1(String subject1) {
		this.subject1 = subject1;
	}

	public String getSubject2() {
		return subject2;
	}

	public void setSubject2(String subject2) {
		this.subject2 = subject2;
	}

	public String getSubject3() {
		return subject3;
	}

	public void setSubject3(String subject3) {
		this.subject3 = subject3;
	}

	public String getSubject4() {
		return subject4;
	}

	public void setSubject4(String subject4) {
		this.subject4 = subject4;
	}

	public String getSubject5() {
		return subject5;
	}

	public void setSubject5(String subject5) {
		this.subject5 = subject5;
	}

	public String getSubject6() {
		return subject6;
	}

	public void setSubject6(String subject6) {
		this.subject6 = subject6;
	}

	public String getSubject7() {
		return subject7;
	}

	public void setSubject7(String subject7) {
		this.subject7 = subject7;
	}

	public String getSubject8() {
		return subject8;
	}

	public void setSubject8(String subject8) {
		this.subject8 = subject8;
	}

	public String getSubject9() {
		return subject9;
	}

	public void setSubject9(String subject9) {
		this.subject9 = subject9;
	}

	public String getPassport() {
		return passport;
	}

	public void setPassport(String passport) {
		this.passport = passport;
	}

	public byte[] getLeftFinger() {
		return leftFinger;
	}

	public void setLeftFinger(byte[] leftFinger) {
		this.leftFinger = leftFinger;
	}

	public byte[] getRightFinger() {
		return rightFinger;
	}

	public void setRightFinger(byte[] rightFinger) {
		this.rightFinger = rightFinger;
	}

	/**
	 * The subjects that the candidate is registered for: every subject slot that does not hold
	 * "N/A", the text that the queries give an empty slot.
	 */
	public ArrayList<Subject> getRegisteredSubjectDetails() {
		// The result is always a new list, empty when all nine slots hold "N/A".
		ArrayList<Subject> subjects = new ArrayList<Subject>();
		for (String subject : new String[] { subject1, subject2, subject3, subject4, subject5,
				subject6, subject7, subject8, subject9 }) {
			// The literal is compared first, so a null slot is not equal to "N/A" and is kept as a
			// Subject with a null code. Example: slots ENG, N/A, MTH, then six N/A give [ENG,
			// MTH].
			if (!"N/A".equals(subject)) {
				// A slot holds the subject's code, which stands for its name as well
				subjects.add(new Subject(subject, subject));
			}
		}
		return subjects;
	}
}
