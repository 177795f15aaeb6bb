/*
 * Shows a list of song titles fetched from an XML playlist under a banner ad, and opens the player
 * screen for the song that is tapped. onCreate sets up the ad and the list view, then starts
 * UpdateCategoriesAsyncTask. That task shows a progress dialog, downloads and parses the playlist
 * on a background thread into the title and urls lists, then binds the titles to the list on the
 * UI thread. A tap hands both lists and the tapped position to SongsMedia, and the back key asks
 * before finishing.
 */
package com.velteren.app.saibababhajan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class SaiBabaBhajanActivity extends Activity implements AdapterView.OnItemClickListener
{
	private LazyAdapter dataAdapter;
	private URL url;
	private SAXReader localSAXReader;
	private Document document;
	private ProgressDialog dialog;
	private ListView listView;
	/**
	 * Filled in doInBackground and read on the UI thread. Entry i here matches entry i of urls
	 * only because both are taken in document order, so a song missing one element shifts the
	 * pairing.
	 */
	private ArrayList<String> title;
	private ArrayList<String> urls;

	private AdView adView;

	@Override
	public void onCreate(Bundle savedInstanceState)
{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// Ad setup
		LinearLayout layout = findViewById(R.id.linearLayout1);
		adView = new AdView(this);
		adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		adView.setAdSize(AdSize.SMART_BANNER);
		// Initiate a generic request to load it with an ad
		AdRequest adRequest = new AdRequest.Builder().build();

		layout.addView(adView);

		adView.loadAd(adRequest);

		
		
		// Must be looked up before updateUi, because the task's completion sets the adapter on
		// this view.
		listView=findViewById(R.id.listView1);

		try
		{
			updateUi();		
		}
		catch (DocumentException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

	}

	@Override
	protected void onPause()
	{
		adView.pause();
		super.onPause();
	}

	/**
	 * The ad view is paused and resumed along with the activity.
	 */
	@Override
	protected void onResume()
	{
		adView.resume();
		super.onResume();
	}

	@Override
	protected void onDestroy()
	{
		adView.destroy();
		super.onDestroy();
	}

	private void updateUi() throws DocumentException, IOException
	{

		try
		{
			// execute returns at once, so the list stays empty until onPostExecute binds the
			// parsed titles.
			new UpdateCategoriesAsyncTask().execute(SaiBabaBhajanActivity.this);
			
		}
		catch (Throwable t)
		{
			Toast.makeText(this, t.getMessage(), Toast.LENGTH_LONG).show();

		}
	}

	
	/**
	 * Show the Exit Alert box when the back key is pressed.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent ke)
	{
		boolean isDown = false;
		// Returning true consumes the back key, so the activity finishes only through the dialog's
		// Yes button.
		if (keyCode == KeyEvent.KEYCODE_BACK )
		{
			show_alert();
			isDown = true;
		}
		else
		{
			isDown = super.onKeyDown(keyCode, ke);
		}
		return isDown;
	}

	private void show_alert()
	{
		
		AlertDialog.Builder alert_box = new AlertDialog.Builder(this);
		alert_box.setIcon(R.drawable.icon);
		alert_box.setMessage("Do you want to exit?");
		alert_box.setPositiveButton("Yes",
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{

						SaiBabaBhajanActivity.this.finish();

					}
				});
		// No does nothing, and the dialog closes itself on any button.
		alert_box.setNegativeButton("No",
				new DialogInterface.OnClickListener()
				{
                    public void onClick(DialogInterface dialog, int arg1)
					{
                    	return;
					}

				});
		alert_box.show();
	}
	
	private void updateCategoriesView()
	{
		// updates the Ui with the data from the title array
		dataAdapter = new LazyAdapter (this, title);
		listView.setAdapter(dataAdapter);
		// The click listener is attached only once title and urls exist, so a tap cannot arrive
		// before the lists are filled.
		listView.setOnItemClickListener(this);

	}

	private class UpdateCategoriesAsyncTask extends
			AsyncTask<Object, Integer, Exception>
	{
	 @Override
	 protected void onPreExecute()
	 {
	  super.onPreExecute();
	  dialog = ProgressDialog.show(SaiBabaBhajanActivity.this, "", "Loading Playlist. Please wait...", true);
	
	 }

	 protected Exception doInBackground(Object... params)
	 {
	  try
	  {
		  url = new URL("http://playlist.example/SaiBaba/saibababhajan/sai.xml");
		  SAXReader localSAXReader = new SAXReader();
		  // never resolve external entities of the downloaded playlist
		  localSAXReader.setEntityResolver(new EntityResolver()
		  {
			  public InputSource resolveEntity(String publicId, String systemId)
			  {
				  // Each external entity reads as empty text instead of being fetched.
				  return new InputSource(new StringReader(""));
			  }
		  });
		  document = localSAXReader.read(url.openStream());

	  	// For <results><song><title>A</title><url>u</url></song></results>, title becomes [A] and
	  	// urls becomes [u].
	  	List<Element> titleElements = document.selectNodes("results/song/title");
		List<Element> urlElements = document.selectNodes("results/song/url");
		title = new ArrayList<String>();
	  	urls = new ArrayList<String>();
	  	for (Element titleElement : titleElements)

		title.add(titleElement.getText());

	  	for (Element urlElement : urlElements)

		urls.add(urlElement.getText());
	  	
	  }
	  catch (final Exception e)
	  {
		  dialog.dismiss();
		  // The exception goes to onPostExecute on the UI thread. Here the dialog was already
		  // dismissed.
		  return e;
	  }
	  
	  return null;
	  
	 }

	 protected void onPostExecute(Exception error)
	 {

	  try
	  {
	   if (error != null)
	    throw error;

	    updateCategoriesView();
	    dialog.dismiss();
	  }
	  catch (final Throwable t)
	  {
	   showToast(t.toString(), Toast.LENGTH_LONG);
	  }
	 }
	}
	
	
	
	
	public void showToast(String msg, int duration)
	{
		Toast.makeText(this, msg, duration).show();
	}
	
	@Override
	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// SongsMedia reads these three extras and uses position as an index into both lists.
		Intent songsIntent = new Intent(this, SongsMedia.class);
		songsIntent.putExtra("songs_name",title);
		songsIntent.putExtra("songs_url",urls);
		songsIntent.putExtra("position",position);
		startActivityForResult(songsIntent, 0);
		
	}
	
	
	

}
