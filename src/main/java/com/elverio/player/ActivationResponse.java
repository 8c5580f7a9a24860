/*
 * Plain data holder whose public fields carry one device activation reply.
 */
package com.elverio.player;

public class ActivationResponse {

	public int deviceId;
	public String message;
	public int status;
	public int code;
	public String expireDate;
	
}
