/*
 * Plays a looping background track for the scene, driven by broadcasts rather than by direct
 * calls. onCreate registers a receiver for the play action. A player extra of 1 starts or resumes
 * the track, and any other value (a missing extra reads as 0) pauses it. The MediaPlayer is
 * created lazily on the first play and kept across pauses, so a later play resumes it. onDestroy
 * unregisters the receiver and releases the player.
 */
package com.velterix.scene3d;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

import com.velterix.common.LogUtil;

/**
 * 场景背景音乐服务
 *
 * MainActivity starts and binds it. The music follows the "com.velterix.kee.audio.play"
 * broadcast: extra player = 1 plays (roaming), 0 pauses.
 */
public class AudioService extends Service {

	private static final String AUDIO_PLAY_BROADCAST = "com.velterix.kee.audio.play";

	private final IBinder binder = new LocalBinder();
	private MediaPlayer player;
	private AudioReceiver receiver;

	public class LocalBinder extends Binder {
		public AudioService getService() {
			return AudioService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		receiver = new AudioReceiver();
		registerReceiver(receiver, new IntentFilter(AUDIO_PLAY_BROADCAST));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(receiver);
		if (player != null) {
			player.release();
			// Nulled so that the field never points at a released player.
			player = null;
		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread from the receiver. A second play while the track is already playing
	 * does nothing, because of the isPlaying check.
	 */
	private void play() {
		if (player == null) {
			// create returns null when the sound cannot be opened; the scene then stays silent.
			player = MediaPlayer.create(this, R.raw.scene_roaming_music);
			if (player == null) {
				LogUtil.error("KEE3D", "audioplayer cannot open the music");
				return;
			}
			player.setLooping(true);
		}
		if (!player.isPlaying()) {
			player.start();
		}
	}

	private void pause() {
		if (player != null && player.isPlaying()) {
			player.pause();
		}
	}

	private class AudioReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			int flag = intent.getIntExtra("player", 0);
			LogUtil.debug("KEE3D", "audioservice player = " + flag);
			if (flag == 1) {
				play();
			} else {
				pause();
			}
		}
	}
}
