/*
 * Callback that receives an EQBar and the int value it changed to.
 */
package com.elverio.player;

public interface EqBarListener
{
	public void onBarChanged(EQBar bar, int value);
}
