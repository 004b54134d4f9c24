/*
 * Shows an alert dialog with a title, a message and a single OK button. The two texts are saved in
 * the instance-state Bundle under "title" and "message". When the framework re-creates the
 * fragment through the no-argument constructor, context is null, so onCreateDialog reads the texts
 * back from that Bundle and uses the activity as context.
 */
package com.dranerel.garudaindonesiaairlines.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class ArchDialogFragment extends DialogFragment {
	
	private String message;
	private Context context;
	private String title;
	
	/**
	 * Used when the framework re-creates the fragment; every field stays null until onCreateDialog
	 * restores it from saved state.
	 */
	public ArchDialogFragment()
	{
	}
	
	public ArchDialogFragment(Context context, String message)
	{
		this.context = context;
		this.message = message;
		this.title = "Information";
	}
	
	public ArchDialogFragment(Context context, String title, String message)
	{
		this.context = context;
		this.message = message;
		this.title = title;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// When the framework re-creates the dialog, its texts come from the saved state.
		if(context == null)
		{
			context = getActivity();
			title = savedInstanceState.getString("title");
			message = savedInstanceState.getString("message");
		}
		try
		{
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		 
			alertDialogBuilder.setTitle(this.title);
		 
			if(this.title.equalsIgnoreCase("term and condition"))
				alertDialogBuilder.setMessage(this.message);
			else
				alertDialogBuilder.setMessage(this.message);
			
			alertDialogBuilder.setPositiveButton("OK", null);
			
			return alertDialogBuilder.create();
		}
		catch(Exception e)
		{
			return null;
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match the ones read in onCreateDialog, or a re-created dialog gets null
		// texts.
		outState.putString("title", title);
		outState.putString("message", message);
	}
}
