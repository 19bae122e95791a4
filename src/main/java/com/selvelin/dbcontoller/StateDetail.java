package com.selvelin.dbcontoller;

/**
 * The details of the state that the device serves. DbFileManager.dyanamicDbfile() asks for them
 * before every database open and keeps nothing of the answer, so the details hold nothing yet.
 */
public class StateDetail {

	public static StateDetail getStateDetail(String stateId) {
		return new StateDetail();
	}
}
