/*
 * Every play builds a fresh Player: start calls prefetch when there is no player, and prefetch
 * calls realize, which closes any old player, opens the resource through Storage and realizes it.
 * A failure drops the player, so the clip stays silent while state still advances. stop,
 * deallocate and close each release the player and differ only in the state they leave. At end of
 * media playerUpdate drops the player, so the next start builds a new one. The stored volume is
 * applied to each new player on start.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * A sound resource (.mid or .wav) played through a Player that is built anew for each play.
 * States: 0 unrealized, 1 realized, 2 prefetched or ended, 3 playing, 4 closed. A sound that can't be
 * opened or played stays silent.
 */
public final class SoundClip implements PlayerListener {
	public String name;
	public int priority;
	private Player player;
	private int state;
	private int volume = 100;
	private boolean looping;

	public static SoundClip create(String path) {
		SoundClip clip = new SoundClip();
		clip.name = path;
		return clip;
	}

	public synchronized int getState() {
		return state;
	}

	public synchronized void realize() {
		release();
		try {
			// The type is chosen by extension: ".mid" as MIDI, anything else as WAV.
			player = Manager.createPlayer(Storage.open(name), name.endsWith(".mid") ? "audio/midi" : "audio/x-wav");
			player.addPlayerListener(this);
			player.realize();
		} catch (Exception e) {
			release();
		}
		// Set to 1 even when creation failed, leaving player null.
		state = 1;
	}

	public synchronized void prefetch() {
		if (player == null) {
			realize();
		}
		if (player != null) {
			try {
				player.prefetch();
			} catch (Exception e) {
			}
		}
		state = 2;
	}

	public synchronized void start() {
		if (player == null) {
			prefetch();
		}
		if (player != null) {
			try {
				applyVolume();
				if (looping) {
					// A loop count of -1 makes the player repeat until stopped.
					player.setLoopCount(-1);
				}
				player.start();
				state = 3;
			} catch (Exception e) {
				// After a failed start the player is gone and state is 2, so the next start tries
				// again from scratch.
				release();
				state = 2;
			}
		}
	}

	public synchronized void stop() {
		release();
		state = 2;
	}

	public synchronized void deallocate() {
		release();
		state = 0;
	}

	public synchronized void close() {
		release();
		state = 4;
	}

	public synchronized void setVolume(int v) {
		volume = v;
		applyVolume();
	}

	public synchronized int getVolume() {
		return volume;
	}

	public void setLooping(boolean loop) {
		looping = loop;
	}

	public boolean isLooping() {
		return looping;
	}

	public void playerUpdate(Player p, String event, Object data) {
		if (END_OF_MEDIA.equals(event)) {
			synchronized (this) {
				// Events from a player already released or replaced are ignored.
				if (p != player) {
					return;
				}
				player = null;
				state = 2;
			}
			// Closed outside the lock, after the field is cleared.
			p.close();
		}
	}

	private void applyVolume() {
		if (player == null) {
			return;
		}
		try {
			VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
			if (vc != null) {
				vc.setLevel(volume);
			}
		} catch (Exception e) {
		}
	}

	private void release() {
		Player p = player;
		// The field is cleared before stop and close, so this player's own end-of-media event
		// fails the identity check in playerUpdate.
		player = null;
		if (p != null) {
			try {
				p.stop();
			} catch (Exception e) {
			}
			p.close();
		}
	}
}
