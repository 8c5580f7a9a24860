/*
 * Lets the loader check, by location, that a view still wants a finished image.
 */
package com.elverio.photo;

/**
 * A view that images are loaded into. The location is the key of the image it wants now;
 * ImageHandler compares it with a request's location before setting a bitmap.
 */
public interface ImageTarget {
	String getLocation();
}
