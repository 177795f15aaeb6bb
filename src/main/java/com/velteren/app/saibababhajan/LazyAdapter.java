package com.velteren.app.saibababhajan;

import android.app.Activity;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * One row per song title in the playlist.
 */
public class LazyAdapter extends ArrayAdapter<String>
{
	public LazyAdapter(Activity activity, ArrayList<String> titles)
	{
		super(activity, android.R.layout.simple_list_item_1, titles);
	}
}
