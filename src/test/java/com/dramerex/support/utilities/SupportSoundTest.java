/*
 * Checks, with Robolectric's ShadowMediaPlayer, that SupportSound releases a sound's MediaPlayer
 * in two cases: when stopped by name after play, and when stopped with stopAll after loop. Each
 * player is found through SupportSound's static map, keyed by asset path.
 */
package com.dramerex.support.utilities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import com.dramerex.support.SupportApplication;

@RunWith(RobolectricTestRunner.class)
@Config(application = SupportApplication.class)
public class SupportSoundTest
{
	/**
	 * A stopped sound's player is released, whether it is stopped by name or with all the others.
	 */
	@Test
	public void stoppedPlayersAreReleased()
	{
		// The shadow needs media info for every data source before play can prepare it; here each
		// source is given 1000 ms of length and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));

		SupportSound.play("sounds/pop.wav");
		MediaPlayer played = SupportSound.map.get("sounds/pop.wav");
		SupportSound.stop("sounds/pop.wav");
		// The shadow reports END only after release(), so this checks release and not just a stop.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(played).getState());

		SupportSound.loop("sounds/pop.wav");
		// loop on the same path puts a new player in the map; the first one is already released.
		MediaPlayer looped = SupportSound.map.get("sounds/pop.wav");
		SupportSound.stopAll();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(looped).getState());
	}
}
