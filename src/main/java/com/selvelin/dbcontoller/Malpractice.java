/*
 * Plain record of one malpractice incident: offence, the Ingilator field, details, evidence held
 * as raw bytes, a Base64 string and a picture URL, plus exam number, paper code, centre code, a
 * log date kept as text, a sync flag and an id. It has no constructor, so every field stays null
 * or 0 until set. Its fields are package-private, so code in this package can read or write them
 * directly, without the accessors. Unlike Attendance, it is not Serializable.
 */
package com.selvelin.dbcontoller;

public class Malpractice {

    String Offence;
    String Ingilator;
    String Details;
    /**
     * Kept separately from Evidence; setting either one does not update the other.
     */
    String EvidenceString64;
    byte[] Evidence;
    /**
     * Integer sync flag that defaults to 0 and has no meaning given to it in this class.
     */
    int isSync;
    String loggedate;
    String centercode;
    /**
     * A primitive that defaults to 0, unlike the boxed Long id in Attendance.
     */
    long id;
    String Examnum;
    String PaperCode;
    String evidencePixUrl;
    
    
    
    

	public String getPaperCode() {
        return PaperCode;
    }

    public void setPaperCode(String paperCode) {
        PaperCode = paperCode;
    }

    public int getIsSync() {
        return isSync;
    }

    public void setIsSync(int isSync) {
        this.isSync = isSync;
    }


    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getExamnum() {
        return Examnum;
    }

    public void setExamnum(String examnum) {
        Examnum = examnum;
    }


    public String getOffence() {
        return Offence;
    }

    public void setOffence(String offence) {
        Offence = offence;
    }

    public String getIngilator() {
        return Ingilator;
    }

    public void setIngilator(String ingilator) {
        Ingilator = ingilator;
    }

    public String getDetails() {
        return Details;
    }

    public void setDetails(String details) {
        Details = details;
    }

    /**
     * Returns the stored array itself, and setEvidence keeps the caller's array, so later changes
     * to it through either reference show up here.
     */
    public byte[] getEvidence() {
        return Evidence;
    }

    public void setEvidence(byte[] evidence) {
        Evidence = evidence;
    }

    public String getEvidenceString64() {
        return EvidenceString64;
    }

    public void setEvidenceString64(String evidenceString64) {
        EvidenceString64 = evidenceString64;
    }

    public String getCentercode() {
        return centercode;
    }

    public void setCentercode(String centercode) {
        this.centercode = centercode;
    }

    public String getEvidencePixUrl() {
        return evidencePixUrl;
    }

    public void setEvidencePixUrl(String evidencePixUrl) {
        this.evidencePixUrl = evidencePixUrl;
    }

    public String getLoggedate() {
        return loggedate;
    }

    public void setLoggedate(String loggedate) {
        this.loggedate = loggedate;
    }
}
