/*
 * Handles a pick in the background dialog. It saves the picked index as an int preference, shows
 * the matching label as the summary, runs the fragment hook for 0, 1 or 2, then closes the dialog.
 */
package com.elverio.player;

import android.content.DialogInterface;
import android.preference.Preference;

class BackgroundChoiceListener implements DialogInterface.OnClickListener {

	final SettingsActivity.SettingsFragment fragment;

	private final Preference preference;

	BackgroundChoiceListener(SettingsActivity.SettingsFragment fragment,
			Preference preference) {
		this.fragment = fragment;
		this.preference = preference;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		PlayerUtils.setPrefInt(fragment.getActivity(), "karaoke_background", which);
		// The stored index also indexes the string array, so the array must keep the same order as
		// the three hooks below.
		preference.setSummary(fragment.getResources().getStringArray(R.array.karaoke_background_array)[which]);
		if(which == 0)
			fragment.onNoVideoChosen();
		if(which == 1)
			fragment.onOwnVideoChosen();
		if(which == 2)
			fragment.onDefaultVideoChosen();
		dialog.dismiss();
	}
}
