/*
 * The read-only side of a request: its location, fetched bytes and circle flag.
 */
package com.elverio.photo;

/**
 * What the fetch and decode tasks read from a request.
 */
interface LoadRequest {
	String getLocation();

	byte[] getData();

	boolean isCircular();
}
