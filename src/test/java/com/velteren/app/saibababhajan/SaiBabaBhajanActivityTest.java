/*
 * Drives SaiBabaBhajanActivity against a local PlaylistServer rooted in a fresh temporary folder
 * for each test. The open helper writes the playlist XML where the server finds it, then builds
 * the activity, whose download runs inline. Tests then check the list adapter, the error toast,
 * the intent sent on a tap, the banner at the end of each screen's layout, and the dialog that
 * Back shows.
 */
package com.velteren.app.saibababhajan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.ads.AdView;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import playlist.PlaylistServer;

@RunWith(RobolectricTestRunner.class)
public class SaiBabaBhajanActivityTest
{
	private Path folder;
	private HttpServer server;

	@Before
	public void serve() throws Exception
	{
		folder = Files.createTempDirectory("playlist");
		// Also points the JVM's HTTP proxy at this server, so the app's playlist request is
		// answered from folder.
		server = PlaylistServer.start(folder);
		// Runs AsyncTask work on the calling thread, so the download and its result are done when
		// setup() returns and tests need no waiting.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void stop()
	{
		server.stop(0);
	}

	private SaiBabaBhajanActivity open(String playlist) throws Exception
	{
		// With null nothing is written, so the server answers 404 for the playlist path.
		if (playlist != null)
		{
			// The server resolves the request path against folder, so this is the file served for
			// SaiBaba/saibababhajan/sai.xml.
			Path file = folder.resolve("SaiBaba/saibababhajan/sai.xml");
			Files.createDirectories(file.getParent());
			Files.writeString(file, playlist);
		}
		// setup() runs create, start and resume; with the inline executor, the list or the toast
		// is in place on return.
		return Robolectric.buildActivity(SaiBabaBhajanActivity.class).setup().get();
	}

	private SaiBabaBhajanActivity openThree() throws Exception
	{
		return open("<results><song><title>A</title><url>http://h/a.mp3</url></song>"
				+ "<song><title>B</title><url>http://h/b.mp3</url></song>"
				+ "<song><title>C</title><url>http://h/c.mp3</url></song></results>");
	}

	@Test
	public void listsTheServedTitlesInOrder() throws Exception
	{
		ListView list = openThree().findViewById(R.id.listView1);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("A", list.getAdapter().getItem(0));
		assertEquals("C", list.getAdapter().getItem(2));
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void aFailedDownloadEndsInTheErrorToast() throws Exception
	{
		// With no file, the 404 must surface as a FileNotFoundException in the toast and leave the
		// list without an adapter.
		SaiBabaBhajanActivity missing = open(null);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("FileNotFoundException"));
		assertNull(((ListView) missing.findViewById(R.id.listView1)).getAdapter());

		// A body that is not XML must instead fail with a DocumentException, again with no adapter
		// set.
		SaiBabaBhajanActivity notXml = open("this is not a playlist");
		assertTrue(ShadowToast.getTextOfLatestToast().contains("DocumentException"));
		assertNull(((ListView) notXml.findViewById(R.id.listView1)).getAdapter());
	}

	@Test
	public void tappingARowOpensThePlayerAtThatPosition() throws Exception
	{
		SaiBabaBhajanActivity activity = openThree();
		ListView list = activity.findViewById(R.id.listView1);
		// Tapping position 1 picks B, yet the intent must carry all three titles and URLs plus the
		// index.
		list.performItemClick(null, 1, 1);

		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(SongsMedia.class.getName(), intent.getComponent().getClassName());
		assertEquals(Arrays.asList("A", "B", "C"), intent.getStringArrayListExtra("songs_name"));
		assertEquals(Arrays.asList("http://h/a.mp3", "http://h/b.mp3", "http://h/c.mp3"),
				intent.getStringArrayListExtra("songs_url"));
		assertEquals(1, intent.getIntExtra("position", -1));
	}

	@Test
	public void bothScreensAddABannerAd() throws Exception
	{
		SaiBabaBhajanActivity activity = openThree();
		((ListView) activity.findViewById(R.id.listView1)).performItemClick(null, 0, 0);
		// Every source now gets one-second media info, so the player can take the tapped song's
		// URL during setup.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		SongsMedia player = Robolectric.buildActivity(SongsMedia.class, shadowOf(activity).getNextStartedActivity())
				.setup().get();
		for (Activity screen : new Activity[] {activity, player})
		{
			LinearLayout layout = screen.findViewById(R.id.linearLayout1);
			// The banner must be the layout's last child.
			assertTrue(layout.getChildAt(layout.getChildCount() - 1) instanceof AdView);
		}
	}

	@Test
	public void backAsksBeforeExiting() throws Exception
	{
		SaiBabaBhajanActivity activity = openThree();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Do you want to exit?", shadowOf(alert).getMessage());
		// Button clicks are handled through the main looper, so idle() must run before
		// isFinishing() shows the choice.
		alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.isFinishing());

		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Only the positive answer finishes the activity.
		assertTrue(activity.isFinishing());
	}
}
