package com.elverio.player;

/**
 * Plain field holder. Fields stay 0 or null until assigned.
 */
public class ActivationResponse {

	public int id;
	public String title;
	public int queueId;
	
}
