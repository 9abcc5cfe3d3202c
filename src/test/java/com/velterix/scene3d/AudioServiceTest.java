/*
 * Opens the 3D scene with a real AudioService bound in and records each MediaPlayer that
 * Robolectric creates. The first test checks that the single player plays while roaming and pauses
 * when roaming is switched off or the activity pauses. The second opens a scene whose music cannot
 * be read and checks that the scene stays open with a silent player and a log line.
 */
package com.velterix.scene3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.media.MediaPlayer;
import android.view.View;

import com.velterix.ServerTestBase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Background music in the 3D scene: on while roaming, off otherwise. */
public class AudioServiceTest extends ServerTestBase {


	private ActivityController<MainActivity> openWithMusic(List<MediaPlayer> players) throws Exception {
		// Every MediaPlayer created after this point is added to players, so the tests can count
		// the players and check their state.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		AudioService music = Robolectric.setupService(AudioService.class);
		// Binding to AudioService returns the binder of the service set up here, so the activity
		// talks to a real AudioService instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), music.onBind(null));
		final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, sceneIntent("D1003")).setup();
		// The scene counts as open once the progress view is gone.
		waitFor(() -> controller.get().findViewById(R.id.progress_view).getVisibility() == View.GONE);
		waitFor(() -> true);
		return controller;
	}

	@Test
	public void musicPlaysWhileRoamingAndPausesOtherwise() throws Exception {
		// A 60-second media info for any source lets the shadow player open the music; the second
		// test sets none, so its player has nothing for its source.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		ActivityController<MainActivity> controller = openWithMusic(players);
		assertTrue(KeeLib.isRoaming());
		assertEquals(1, players.size());
		assertTrue(players.get(0).isPlaying());

		View roaming = controller.get().findViewById(R.id.to_autoRun);
		roaming.performClick();
		waitFor(() -> true);
		assertFalse(players.get(0).isPlaying());
		roaming.performClick();
		waitFor(() -> true);
		assertTrue(players.get(0).isPlaying());
		controller.pause();
		waitFor(() -> true);
		assertFalse(players.get(0).isPlaying());
		// There is still one player after the toggles and the pause, so the music is paused and
		// resumed rather than recreated.
		assertEquals(1, players.size());
	}

	@Test
	public void unreadableMusicLeavesTheSceneSilent() throws Exception {
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		ActivityController<MainActivity> controller = openWithMusic(players);
		assertTrue(KeeLib.isRoaming());
		assertFalse(controller.get().isFinishing());
		assertEquals(1, players.size());
		assertFalse(players.get(0).isPlaying());
		assertTrue(ShadowLog.getLogsForTag("KEE3D").stream().anyMatch(log -> log.msg.equals("audioplayer cannot open the music")));
	}
}
