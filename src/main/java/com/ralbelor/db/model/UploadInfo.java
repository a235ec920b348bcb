/*
 * Plain in-memory holder for the user, case, question and signing values of one upload.
 */
package com.ralbelor.db.model;

public class UploadInfo {
	
	public String username;
	public long localCaseId;
	public int questionId;
	public String procedureTitle;
	public String signingKey;
	public String signingId;
	public String devicePubKey;
	public String realName;

}
