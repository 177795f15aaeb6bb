/*
 * Exercises SongsMedia under Robolectric's MediaPlayer shadow. Each test registers two-minute
 * tracks for three URLs and starts the player with an intent like the one the list sends. It then
 * reads the private mPlayer by reflection to check its state and data source. The cases cover seek
 * bar progress, pause and play, skipping and wrapping past the last song, failures while setting
 * or preparing a song, volume during a call, and teardown.
 */
package com.velteren.app.saibababhajan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SongsMediaTest
{
	/**
	 * The same list is used for registration, the intent and the assertions, so every source
	 * looked up matches a registered one.
	 */
	private static final ArrayList<String> URLS = new ArrayList<>(
			Arrays.asList("http://h/a.mp3", "http://h/b.mp3", "http://h/c.mp3"));

	private ActivityController<SongsMedia> controller;
	private SongsMedia activity;
	private MediaPlayer player;

	@Before
	public void register() throws Exception
	{
		// Runs AsyncTask work inline, so background steps finish within the call that starts them.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Each URL gets a 120000 ms track, the length that the seek and wrap timings below depend
		// on.
		for (String url : URLS)
			ShadowMediaPlayer.addMediaInfo(source(url), new MediaInfo(120000, 0));
	}

	/** The data source that SongsMedia.set_media builds for a song's URL. */
	private static DataSource source(String url)
	{
		// This must equal set_media's source exactly, because the shadow finds media info and
		// exceptions by DataSource equality.
		return DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(url));
	}

	private void open(int position)
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SongsMedia.class)
				.putExtra("songs_name", new ArrayList<>(Arrays.asList("A", "B", "C")))
				.putExtra("songs_url", URLS)
				.putExtra("position", position);
		controller = Robolectric.buildActivity(SongsMedia.class, intent).setup();
		activity = controller.get();
		// mPlayer is private; reading it lets tests check the shadow state of the activity's own
		// player.
		player = ReflectionHelpers.getField(activity, "mPlayer");
	}

	private String title()
	{
		return ((TextView) activity.findViewById(R.id.textView1)).getText().toString();
	}

	private void assertPlaying(String url) throws Exception
	{
		assertTrue(player.isPlaying());
		assertEquals(source(url), shadowOf(player).getDataSource());
	}

	@Test
	public void playsTheSongAtPositionWithADisplayOnlySeekBar() throws Exception
	{
		open(1);
		assertEquals("B", title());
		assertPlaying("http://h/b.mp3");

		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		// 30 s into a 120 s track gives 30000 / 120000 = 25 %, so the bar shows the percent of the
		// duration played.
		assertEquals(25, seekBar.getProgress());
		MediaPlayer.OnBufferingUpdateListener buffering =
				ReflectionHelpers.getField(player, "mOnBufferingUpdateListener");
		// Calls the player's buffering listener directly; its percent must appear as the secondary
		// progress.
		buffering.onBufferingUpdate(player, 40);
		assertEquals(40, seekBar.getSecondaryProgress());

		long now = SystemClock.uptimeMillis();
		// A touch at the right edge would move an ordinary seek bar near its end; progress staying
		// at 25 shows that touches are ignored.
		seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, seekBar.getWidth() - 1, 1, 0));
		assertEquals(25, seekBar.getProgress());
	}

	@Test
	public void pauseStopsAndPlayResumes() throws Exception
	{
		open(0);
		activity.findViewById(R.id.pause).performClick();
		assertFalse(player.isPlaying());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

		activity.findViewById(R.id.play).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertPlaying("http://h/a.mp3");
	}

	@Test
	public void forwardAndTheEndOfATrackMoveOnAndWrap() throws Exception
	{
		open(1);
		activity.findViewById(R.id.forward).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("C", title());
		assertPlaying("http://h/c.mp3");

		// 121 s passes the 120 s end of C, so completion moves on from the last index, 2, back to
		// 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
		assertEquals("A", title());
		assertPlaying("http://h/a.mp3");
	}

	/** The error is shown, and the player is neither started nor shown as playing. */
	private void assertReportedAndNotStarted(String error)
	{
		// Running posted work shows the toast; the reset clears it, so the next call sees only a
		// newly raised error.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(error, ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		assertFalse(player.isPlaying());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void aSongThatCannotBeSetOrPreparedIsReportedAndNotStarted() throws Exception
	{
		// Makes setDataSource throw for c.mp3, so opening at index 2 fails before prepare.
		ShadowMediaPlayer.addException(source("http://h/c.mp3"), new IOException("no such song"));
		open(2);
		assertReportedAndNotStarted("java.io.IOException: no such song");
		// Retrying the same song must fail and report in the same way.
		activity.findViewById(R.id.play).performClick();
		assertReportedAndNotStarted("java.io.IOException: no such song");

		// This player accepts the a.mp3 source, which has media info, but throws in prepare,
		// covering the second failure path.
		MediaPlayer failing = new MediaPlayer()
		{
			@Override
			public void prepare() throws IOException
			{
				throw new IOException("stream unreadable");
			}
		};
		ReflectionHelpers.setField(activity, "mPlayer", failing);
		player = failing;
		// Forward from index 2 wraps to A, and the title changes even though prepare fails.
		activity.findViewById(R.id.forward).performClick();
		assertEquals("A", title());
		assertReportedAndNotStarted("java.io.IOException: stream unreadable");
		activity.findViewById(R.id.play).performClick();
		assertReportedAndNotStarted("java.io.IOException: stream unreadable");
	}

	@Test
	public void aRingingCallMutesAndIdleRestoresTheMusicVolume() throws Exception
	{
		open(0);
		AudioManager audio = activity.getSystemService(AudioManager.class);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		TelephonyManager telephony = activity.getSystemService(TelephonyManager.class);

		// A ringing call sets the player's volume to zero.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertEquals(0f, shadowOf(player).getLeftVolume(), 0);

		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		// The restored volume is the stream level divided by its maximum, 5 / max, as a 0 to 1
		// player volume.
		assertEquals(5f / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), shadowOf(player).getLeftVolume(), 1e-6);
	}

	@Test
	public void backStopsPlaybackAndClosesThePlayer() throws Exception
	{
		open(0);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(State.STOPPED, shadowOf(player).getState());
		assertTrue(activity.isFinishing());

		// Running the rest of the lifecycle must release the player (END) and unregister the phone
		// listener (LISTEN_NONE).
		controller.pause().stop().destroy();
		assertEquals(State.END, shadowOf(player).getState());
		assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(activity.getSystemService(TelephonyManager.class)).getEventFlags());
	}
}
