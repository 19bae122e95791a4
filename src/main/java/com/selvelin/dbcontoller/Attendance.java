/*
 * Holds one attendance entry for a candidate: state id, subject code and an optional paper code,
 * exam number, a log date kept as text, centre code, an integer sync flag and a matching type. It
 * is Serializable, so instances can travel as serialized objects. The two constructors differ only
 * in whether a paper code is given, and neither sets the matching type, which stays 0 until
 * setMatchingType is called. The subject check works only on its arguments and reads no instance
 * state.
 */
package com.selvelin.dbcontoller;

import java.io.Serializable;
import java.util.ArrayList;

public class Attendance implements Serializable {

	/**
	 * Fixed so that serialized instances stay readable across builds; changing it makes earlier
	 * serialized forms fail to deserialize.
	 */
	private static final long serialVersionUID = 5819684389574738939L;
	/**
	 * Leaves PaperCode null and MatchingType 0; the primitive id is boxed into the Long field.
	 */
	public Attendance(long id,String stateid,String subjectCode,String examnumber,String logdate,int IsServerSynched ,String centercode) {
		this.stateid = stateid;
		this.subjectCode = subjectCode;
		this.examnumber = examnumber;
		this.logdate = logdate;
		this.id = id;
		this.isServerSynched = IsServerSynched;
		this.centercode = centercode;
	}
	/**
	 * Paper code comes before subject code here, so swapping these two String arguments still
	 * compiles but stores them in the wrong fields.
	 */
	public Attendance(long id,String stateid,String PaperCode,String subjectCode,String examnumber,String logdate,int IsServerSynched ,String centercode) {
		this.stateid = stateid;
		this.PaperCode = PaperCode;
		this.subjectCode = subjectCode;
		this.examnumber = examnumber;
		this.logdate = logdate;
		this.id = id;
		this.isServerSynched = IsServerSynched;
		this.centercode = centercode;
	}
	
	private String stateid;
	private String subjectCode;
	private String examnumber;
	private String logdate;
	private int MatchingType;
	/**
	 * Stored and returned unchanged; this class gives its values no meaning.
	 */
	private int isServerSynched;
	/**
	 * Boxed, so getId returns null only after setId(null), since both constructors assign a
	 * primitive.
	 */
	private Long id;
	private String centercode;
	private String PaperCode;
	
	
	
	public String getCentercode() {
		return centercode;
	}
	public void setCentercode(String centercode) {
		this.centercode = centercode;
	}
	public String getPaperCode() {
		return PaperCode;
	}
	public void setPaperCode(String paperCode) {
		PaperCode = paperCode;
	}
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getStateid() {
		return stateid;
	}
	public void setStateid(String stateid) {
		this.stateid = stateid;
	}
	public String getSubjectCode() {
		return subjectCode;
	}
	public void setSubjectCode(String subjectCode) {
		this.subjectCode = subjectCode;
	}
	
	public String getExamnumber() {
		return examnumber;
	}
	public void setExamnumber(String examnumber) {
		this.examnumber = examnumber;
	}
	public String getLogdate() {
		return logdate;
	}
	public void setLogdate(String logdate) {
		this.logdate = logdate;
	}
	
	public int getMatchingType() {
		return MatchingType;
	}

	public void setMatchingType(int matchingtype) {
		this.MatchingType = matchingtype;
	}
	
	/**
	 * Scans the list in order and stops at the first match; entries with a null code are skipped
	 * and an empty list gives false. Only the stored code is trimmed and the comparison is
	 * case-sensitive, so a subject " MTH101 " matches "MTH101" but not " MTH101".
	 */
	public boolean isSubjectRegistered(ArrayList<Subject> subjects, String subjectcode) {

		boolean registered = false;
		if (subjects.size() == 0)
			registered = false;

		for (Subject sub : subjects) {
			if (sub.subjectCode != null && sub.subjectCode.trim().equals(subjectcode)) {
					registered = true;
					break;
			}
		}

		return registered;
	}
	
	public int getIsServerSynched() {
		return isServerSynched;
	}

	public void setIsServerSynched(int isServerSynched) {
		this.isServerSynched = isServerSynched;
	}
}
