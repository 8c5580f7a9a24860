/*
 * Fixed set of list actions, including delete, favorite toggling and moving up or down.
 */
package com.elverio.player;

public enum ListAction {
	RES,
	ONE_ST_RES,
	CANCEL,
	DELETE,
	FAVORITE,
	UNFAVORITE,
	UP,
	DOWN
}
