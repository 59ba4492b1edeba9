/*
 * Controls sound from static state, every access locked on sounds, so init must run before any
 * other call. Requests only set the pending music or the pending effect. update, called
 * periodically, switches music, steps clips through their states with advanceSound, and plays
 * queued effects one at a time in priority order. Each created clip is kept in sounds, so later
 * requests reuse it by name and volume changes reach it.
 */
package unnamed;

import java.util.Vector;

public final class SoundManager {
	private static boolean paused;
	private static boolean effectsOn;
	private static boolean musicOn;
	private static Vector sounds;
	private static int volume;
	// current music
	private static SoundClip currentMusic;
	// last requested music, resumed by restoreMusic()
	private static SoundClip lastMusic;
	// music to be switched on
	private static SoundClip pendingMusic;
	// effect to be queued
	private static SoundClip pendingEffect;
	// queued effects
	private static Vector effectQueue;
	// set when music is requested, cleared when it stops
	private static boolean musicPlaying;
	// set once the current music has been started
	private static boolean musicStarted;

	protected static void init() {
		paused = false;
		musicOn = true;
		effectsOn = true;
		sounds = new Vector();
		effectQueue = new Vector();
		volume = 100;
	}

	protected static void update() {
		synchronized (sounds) {
			int i;
			
			for (i = 0; i < sounds.size(); i++) {
				sounds.elementAt(i);
			}
			

			if (musicOn) {
				// While paused, every update stops music and clears the pending music, so nothing
				// plays until resume.
				if (paused) {
					stopCurrent();
				}
				
				//switch to pending music 
				if (pendingMusic != null) {
					// Switching to a clip with the same name keeps it running; a different name
					// stops and releases the old clip first.
					if (currentMusic != null && !pendingMusic.name.equals(currentMusic.name)) {
						currentMusic.stop();
						currentMusic.deallocate();
						currentMusic.close();
					}
					currentMusic = pendingMusic;
					pendingMusic = null;
					musicStarted = false;
				}
				
				//refresh current music 
				if (currentMusic != null && (currentMusic.isLooping() || !musicStarted)) {
					musicStarted = advanceSound(currentMusic);
				}
				
				//stop current music 
				if (currentMusic != null && !currentMusic.isLooping() && musicStarted && currentMusic.getState() != 3) {
					musicPlaying = false;
					musicStarted = false;
					currentMusic.deallocate();
					currentMusic.close();
					currentMusic = null;
				}
					
			}
			
			/* 
			 *add pending Effect to the sequence according to the priority;
			 *if no queued effect has a lower priority, pending effect is added to the end
			 */
			if (pendingEffect != null) {
				for (i = 0; i < effectQueue.size(); i++) {
					SoundClip tempClip = (SoundClip) effectQueue.elementAt(i);
					// The pending effect goes before the first queued clip with lower priority, so
					// equal priorities keep arrival order: a queue of 5,3 plus 4 becomes 5,4,3.
					if (tempClip.priority < pendingEffect.priority) {
						effectQueue.insertElementAt(pendingEffect, i);
						pendingEffect = null;
						break;
					}
				}
				
				if (pendingEffect != null) {
					effectQueue.addElement(pendingEffect);
					pendingEffect = null;
				}
			}
			
			//advance the first effect in the list, remove it when done
			if (effectsOn) {
				SoundClip effect;
				if (effectQueue.size() > 0) {
					effect = (SoundClip) effectQueue.elementAt(0);
					// Only the head effect advances, and it is removed once advanceSound reports
					// it started, so the next effect begins advancing on the following update.
					if (advanceSound(effect)) {
						effectQueue.removeElementAt(0);
						effect = null;
					}
				} 
			} else {
				effectQueue.removeAllElements();
			}
			return;
		}
	}

	protected static void pause() {
		synchronized (sounds) {
			if (!paused) {
				stopCurrent();
				paused = true;
			}
		}
	}

	public static void resume() {
		synchronized (sounds) {
			paused = false;
			restoreMusic();
		}
	}

	public static void setVolume(int vol) {
		synchronized (sounds) {
			// Out-of-range values are clamped: 150 becomes 100 and -5 becomes 0.
			volume = MathUtils.clamp(vol, 0, 100);
			for (int i = 0; i < sounds.size(); i++) {
				SoundClip clip = (SoundClip) sounds.elementAt(i);
				clip.setVolume(volume);
			}
		}
	}

	public static int getVolume() {
		synchronized (sounds) {
			return volume;
		}
	}

	public static void setMusicEnabled(boolean enabled) {
		synchronized (sounds) {
			musicOn = enabled;
			if (!enabled) {
				stopCurrent();
			}
		}
	}

	public static void setEffectsEnabled(boolean enabled) {
		synchronized (sounds) {
			effectsOn = enabled;
			if (!enabled) {
				effectQueue.removeAllElements();
			}
		}
	}

	public static boolean isMusicEnabled() {
		synchronized (sounds) {
			return musicOn;
		}
	}

	public static boolean isEffectsEnabled() {
		synchronized (sounds) {
			return effectsOn;
		}
	}

	public static void preload(String name) {
		synchronized (sounds) {
			SoundClip clip = createSound(name);
			// Each call adds a new clip to sounds without looking for an existing clip with that
			// name.
			clip.realize();
			clip.prefetch();
		}
	}

	public static void playMusic(String name, boolean looped) {
		synchronized (sounds) {
			pendingMusic = null;
			// An existing clip with the same name is reused; lastMusic remembers the request so
			// restoreMusic can replay it.
			for (int i = 0; i < sounds.size(); i++) {
				SoundClip clip = (SoundClip) sounds.elementAt(i);
				if (clip.name.equals(name)) {
					pendingMusic = clip;
					break;
				}
			}

			if (pendingMusic == null) {
				pendingMusic = createSound(name);
			}
			
			pendingMusic.setLooping(looped);
			musicPlaying = true;
			lastMusic = pendingMusic;
		}
	}

	public static void stopMusic() {
		synchronized (sounds) {
			stopCurrent();
		}
	}

	public final static void restoreMusic() {
		synchronized (sounds) {
			// Only looping music is resumed; a one-shot tune is not replayed.
			if (lastMusic != null && lastMusic.isLooping()) {
				pendingMusic = lastMusic;
				musicPlaying = true;
			}
		}
	}

	public final static boolean isMusicPlaying() {
		synchronized (sounds) {
			return musicPlaying;
		}
	}

	public final static void queueEffect(String name, int priority) {
		synchronized (sounds) {
			SoundClip clip = null;
			// If the named clip is already queued, the request is dropped. Resetting clip to null
			// at the end of each pass means a name that is not found leads to a new clip.
			for (int i = 0; i < sounds.size(); i++) {
				clip = (SoundClip) sounds.elementAt(i);
				if (clip.name.equals(name)) {
					if (!effectQueue.contains(clip)) {
						break;
					} else {
						return; 
					}
				}
				clip = null;
			}
			
			if (clip == null) {
				clip = createSound(name);
			}
			// The priority is written to the clip even when the request below does not replace the
			// pending effect.
			clip.priority = priority;

			// Only one effect can wait between updates, and a new request replaces it only with
			// strictly higher priority, so lower or equal requests in the same interval are lost.
			if (pendingEffect == null || pendingEffect.priority < priority) {
				pendingEffect = clip;
			}
		}
	}

	public static void stopAll() {
		synchronized (sounds) {
			SoundClip clip;
			for (int i = 0; i < sounds.size(); i++) {
				clip = (SoundClip) sounds.elementAt(i);
				clip.close();
			}
			effectQueue.removeAllElements();
			pendingEffect = null;
			pendingMusic = null;
			currentMusic = null;
		}
	}

	/**
	 * Callers already hold the lock on sounds.
	 */
	private static void stopCurrent() {
		if (currentMusic != null) {
			currentMusic.stop();
			currentMusic.deallocate();
			currentMusic.close();
		}
		musicPlaying = false;
		musicStarted = false;
		currentMusic = null;
		pendingMusic = null;
	}

	/*
	 * update the SoundClip's status
	 * returns true when play ends or changes to playing
	 */
	private static boolean advanceSound(SoundClip clip) {
		// Each call moves a clip one step: states 0 and 4 realize, 1 prefetches, and 2 sets the
		// volume and starts, then falls through to return true like 3. A fresh clip in state 0
		// therefore starts on its third update.
		switch (clip.getState()) {
		case 0:
		case 4:
			clip.realize();
			break;

		case 1:
			clip.prefetch();
			break;

		case 2:
			clip.setVolume(volume);
			clip.start();

		case 3:
			return true;
		}
		return false;
	}

	private static SoundClip createSound(String name) {
		SoundClip clip = SoundClip.create(name);
		// The clip stays in sounds so that name lookups and setVolume reach it later.
		sounds.addElement(clip);
		return clip;
	}
}
