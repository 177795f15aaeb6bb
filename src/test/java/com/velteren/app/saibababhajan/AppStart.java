package com.velteren.app.saibababhajan;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import playlist.PlaylistServer;

/**
 * Starts the app in its host here: Robolectric launches SaiBabaBhajanActivity, whose playlist download
 * reaches the stand-in server serving stubs/www, then taps the first title to open the player. Every
 * song is a three-minute track of Robolectric's MediaPlayer. Run with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
	@Test
	public void start() throws Exception
	{
		PlaylistServer.start(Path.of("stubs/www").toAbsolutePath());
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));

		SaiBabaBhajanActivity list = Robolectric.buildActivity(SaiBabaBhajanActivity.class).setup().get();
		ListView listView = list.findViewById(R.id.listView1);
		waitFor(() -> listView.getAdapter() != null || ShadowToast.getLatestToast() != null);
		if (ShadowToast.getLatestToast() != null)
			throw new AssertionError(ShadowToast.getTextOfLatestToast());
		ListAdapter titles = listView.getAdapter();
		System.out.println("Playlist (listView1):");
		for (int i = 0; i < titles.getCount(); i++)
			System.out.println("  " + i + ". " + titles.getItem(i));

		listView.performItemClick(null, 0, 0);
		Intent tapped = shadowOf(list).getNextStartedActivity();
		SongsMedia player = Robolectric.buildActivity(SongsMedia.class, tapped).setup().get();
		MediaPlayer media = ReflectionHelpers.getField(player, "mPlayer");
		waitFor(media::isPlaying);
		System.out.println("Player (textView1): " + ((TextView) player.findViewById(R.id.textView1)).getText()
				+ ", playing: " + media.isPlaying());
	}

	/** Runs the main looper until the app's background work has handed on its result. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException
	{
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
