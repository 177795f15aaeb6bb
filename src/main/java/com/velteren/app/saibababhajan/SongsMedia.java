package com.velteren.app.saibababhajan;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Plays one entry at a time from the title and URL lists, starting at the index passed in. Forward
 * and end-of-track both move to the next entry and wrap to 0 after the last.
 */
public class SongsMedia extends Activity
{
	private AudioManager audiomanager;
	private float volume;
	private MediaPlayer mPlayer;
	private int total;
	private ImageButton mPlay;
	private ImageButton mPause;
	private ImageButton mForward;
	private SeekBar mSeekBar;
	private final Handler handler = new Handler();
	private String song_uri;
	private Uri tempUri;
	private ProgressDialog dialog;
	private TextView titleView;
	private ArrayList<String> songTitle;
	private ArrayList<String> songUrl;
	private int pos;
	private String latest_song_name;
	private int len;
	private AdView adView;
	// Why set_media or prepare() could not ready the current song; null while it can play.
	private Exception mediaError;
	private PhoneStateListener phoneListener;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listen_songs);
		// Ad setup
		LinearLayout layout = findViewById(R.id.linearLayout1);
		adView = new AdView(this);
		adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		adView.setAdSize(AdSize.SMART_BANNER);
		// Initiate a generic request to load it with an ad
		AdRequest adRequest = new AdRequest.Builder().build();

		layout.addView(adView);

		adView.loadAd(adRequest);

		titleView = findViewById(R.id.textView1);
		Intent intent = getIntent();
		songTitle = intent.getStringArrayListExtra("songs_name");
		songUrl = intent.getStringArrayListExtra("songs_url");
		// The default 1 is used only when the extra is absent.
		pos = intent.getIntExtra("position", 1);

		len = songTitle.size();
		// len is the last valid index, not the count. For example, 5 titles gives len 4, so
		// advancing from pos 4 wraps to 0.
		len--;

		latest_song_name = songTitle.get(pos);

		// Initialise Audio Manager
		audiomanager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		// Initialise the buttons
		mPlay = findViewById(R.id.play);
		mPause = findViewById(R.id.pause);
		mForward = findViewById(R.id.forward);
		
		
		// Handle seekBar Touch
		mSeekBar = findViewById(R.id.seekbar); 
		mSeekBar.setOnTouchListener(new OnTouchListener()
		{
			
			// Consuming every touch makes the seek bar display-only, so the user cannot drag to
			// seek.
			public boolean onTouch(View arg0, MotionEvent arg1)
			{
				return true;
			}
		});

		// Initialise the Media Player
		mPlayer = new MediaPlayer();
		mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		/*
		 * Get the current volume
		 */
		// The float cast comes before the division. Otherwise integer division would give 0 for
		// any volume below maximum. For example, 7 of 15 gives about 0.47.
		volume = (float) audiomanager.getStreamVolume(AudioManager.STREAM_MUSIC)
				/ audiomanager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Set the volume of played media to the device current volume.
		mPlayer.setVolume(volume, volume);

		// set the uri of the first playing song.
		set_media(latest_song_name);

		// Start playing the first song;
		try
		{
			new PlayMediaAsyncTask().execute(SongsMedia.this);
		}
		catch (Throwable e1)
		{
		}

		// Listen to play button
		mPlay.setOnClickListener(new OnClickListener()
		{

			
			public void onClick(View v)
			{	try
			{
				new PlayMediaAsyncTask().execute(SongsMedia.this);
			}
			catch (Throwable e)
			{
			}

			}
		});

		// Listen to pause button
		mPause.setOnClickListener(new OnClickListener()
		{

			
			public void onClick(View v)
			{
				// The single updater call records the paused position. Because the player is no
				// longer playing, it does not schedule itself again.
				if (mPlayer.isPlaying())
				{
					mPlayer.pause();
					mPlay.setVisibility(View.VISIBLE);
					mPause.setVisibility(View.INVISIBLE);
					primarySeekBarProgressUpdater();
				}
			}
		});

		// Forward button

		mForward.setOnClickListener(new OnClickListener()
		{

			
			public void onClick(View v)
			{
				// Same wrap as at end of track: after index len comes 0.
				if (pos == len)
				{
					pos = 0;
				}
				else
				{
					pos = pos + 1;
				}

				latest_song_name = songTitle.get(pos);
				set_media(latest_song_name);
				try
				{
					new PlayMediaAsyncTask().execute(SongsMedia.this);
				}
				catch (Throwable e)
				{
				}

			}
		});

		// Handles end of song
		mPlayer.setOnCompletionListener(new OnCompletionListener()
{

 @Override
 public void onCompletion(MediaPlayer mp)
 {
     mPlay.setVisibility(View.VISIBLE);
  mPause.setVisibility(View.INVISIBLE);
  if (pos == len)
  {
   pos = 0;
  }
  else
  {
   pos = pos + 1;
  }

  latest_song_name = songTitle.get(pos);
  set_media(latest_song_name);
  try
  {
   new PlayMediaAsyncTask().execute(SongsMedia.this);
  }
  catch (Throwable e)
  {
  }

 }
});

		// Handles phone interrupt
		final TelephonyManager telephony = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Lets the player mute while the phone rings and restore the device volume when the call
		// ends.
		phoneListener = new AppPhoneStateListner();
		telephony.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
	}
	// End of OnCreate Method

	@Override
	protected void onPause()
	{
		adView.pause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		adView.resume();
		super.onResume();

		/*
		 * Get the current volume
		 */
		volume = (float) audiomanager
				.getStreamVolume(AudioManager.STREAM_MUSIC)
				/ audiomanager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Set the volume of played media to the device current volume.
		mPlayer.setVolume(volume, volume);
	}

	/** Called before the activity is destroyed. */
	
	public void onDestroy()
{
		adView.destroy();
		// Stop listening for calls, drop the pending seek bar updates and free the player.
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		handler.removeCallbacksAndMessages(null);
		mPlayer.release();
		super.onDestroy();
	}
	
	
	/**
	 * Stops the playback and closes the player when the back key is pressed.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent ke)
	{
	    boolean isDown = false;
		if (keyCode == KeyEvent.KEYCODE_BACK )
		{ 
			if (mPlayer.isPlaying())
			{
				mPlayer.stop();
			}

			SongsMedia.this.finish();
			isDown = true;
			
		}
		else
		{
			isDown = super.onKeyDown(keyCode, ke);
		}
		return isDown;
	}
	
	
	/**
	 * prepare() runs in the background because it is synchronous and can block while a network
	 * stream buffers. doInBackground returns why the song can't be played, or null, and
	 * onPostExecute reports that error instead of starting the player.
	 */
	private class PlayMediaAsyncTask extends
			AsyncTask<Object, Integer, Exception>
{
 @Override
 protected void onPreExecute()
 {
  super.onPreExecute();
  dialog = ProgressDialog.show(SongsMedia.this, "", "Loading. Please wait...", true);
 }

 
 protected Exception doInBackground(Object... params)
 {
  if (mediaError != null)
   return mediaError;
  try
  {
   mPlayer.prepare();
   /*
    * Get the current volume
    */
      volume = (float) audiomanager.getStreamVolume(AudioManager.STREAM_MUSIC)
        / audiomanager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
      // Set the volume of played media to the device current volume.
      mPlayer.setVolume(volume, volume);
  }
  catch (IllegalStateException e)
  {
   e.printStackTrace();
  }
  catch (IOException e)
  {
   mediaError = e;
   return e;
  }
  
  return null;
  
 }

 protected void onPostExecute(Exception error)
 {
  
   dialog.dismiss();
   if (error != null)
   {
    Toast.makeText(SongsMedia.this, error.toString(), Toast.LENGTH_LONG).show();
    return;
   }
   // total is in milliseconds and divides the current position when the seek bar is updated.
   total = mPlayer.getDuration();
   mPlayer.start();

   mPlayer.setOnBufferingUpdateListener(new OnBufferingUpdateListener()
   {

    public void onBufferingUpdate(MediaPlayer mp, int percent)
    {

     secondarySeekBarProgressUpdater(percent);
    }
   });
   mPlay.setVisibility(View.INVISIBLE);
   mPause.setVisibility(View.VISIBLE);
   mForward.setVisibility(View.VISIBLE);
   primarySeekBarProgressUpdater();

  }

 }

	/**
	 * The URL is taken from songUrl at pos, not from songName, so callers must update pos before
	 * calling. songName is used only as the visible label.
	 */
	private void set_media(String songName) {
		if (mPlayer.isPlaying()) {
			mPlayer.stop();
			mPlay.setVisibility(View.VISIBLE);
			mPause.setVisibility(View.INVISIBLE);
			secondarySeekBarProgressUpdater(0);
		}

		// Progress is a percentage of the track, and the secondary progress is a buffering
		// percentage.
		mSeekBar.setMax(99);
		mSeekBar.setProgress(0);
		mPause.setVisibility(View.INVISIBLE);


		mediaError = null;
		try {
			song_uri = songUrl.get(pos);
			tempUri = Uri.parse(song_uri);
			titleView.setText(songName);
			// setDataSource is accepted only in the idle state. reset() puts the player there from
			// prepared, started or stopped.
			mPlayer.reset();
			mPlayer.setDataSource(this, tempUri);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			mediaError = e;
		} catch (SecurityException e) {
			e.printStackTrace();
			mediaError = e;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			mediaError = e;
		} catch (IOException e) {
			e.printStackTrace();
			mediaError = e;
		}
	}

	// what to do on each progress change

	protected void primarySeekBarProgressUpdater()
	{
		// For example, 30000 ms into a 120000 ms track sets progress 25. The update repeats every
		// 100 ms and stops once the player is paused or finished.
		mSeekBar.setProgress((int) (((float) mPlayer.getCurrentPosition() / total) * 100)); 
		if (mPlayer.isPlaying())
		{
			Runnable notification = new Runnable() {
				
				public void run() {
					primarySeekBarProgressUpdater();
				}
			};
			handler.postDelayed(notification, 100);
		}
	}

	protected void secondarySeekBarProgressUpdater(int percentage)
	{
		// MediaPlayer reports buffering as a percentage, which matches the seek bar's percentage
		// scale.
		mSeekBar.setSecondaryProgress(percentage);
	}

	// Adjusts the player volume on phone call state changes; registered in onCreate
	class AppPhoneStateListner extends PhoneStateListener
	{
		
		public void onCallStateChanged(int state, String incomingNumber)
		{
			try
			{
				super.onCallStateChanged(state, incomingNumber);

				switch (state)
				{
					// Idle restores the device's current music volume, ringing mutes playback, and
					// any other state such as an active call leaves the volume as it is.
					case TelephonyManager.CALL_STATE_IDLE :
					{
						volume = (float) audiomanager.getStreamVolume(AudioManager.STREAM_MUSIC)
								/ audiomanager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
						// Set the volume of played media to the device current
						// volume.
						mPlayer.setVolume(volume, volume);
						break;
					}
					case TelephonyManager.CALL_STATE_RINGING :
					{
						// mute the MediaPlayer
						mPlayer.setVolume(0, 0);
						break;
					}
					default :
					{
						break;
					}
				}

			}
			catch (final Throwable t)
			{
				// Errors are only logged, so a failure here never reaches the telephony caller.
				Log.e("AppPhoneStateListner.onCallStateChanged", t.toString());
			}
		}
	}
}
