import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays sounds held as raw file bytes on two channels, music (0) and ambient (1), each with its
 * own Player, source stream, VolumeControl and playing id in parallel arrays. loadSounds supplies
 * the byte arrays; startSound either rewinds and restarts the player already on a channel for the
 * same id, or builds and prefetches a new player whose MIME type is read from the data header.
 * Playing and stopping entry points lock the volumeLevels array as a shared monitor. musicId and
 * musicEnabled survive muting and suspension so setVolume and resumeMusic can restart the looping
 * music later.
 */
public class SoundPlayer
{
	static final byte SPK_PLAYER_MUSIC = 0;
	static final byte SPK_PLAYER_AMBIENT = 1;
	/**
	 * Level sent to VolumeControl for each volumeIndex; valid indices are 0 to 4, and index 0
	 * means silence, so startSound creates no player at all.
	 */
	static final int[] volumeLevels = { 0, 10, 20, 40, 60 };

	/**
	 * Starts at 0, so nothing is audible until setVolume is called with a nonzero index.
	 */
	static byte volumeIndex = 0;
	/**
	 * Raw sound file bytes indexed by sound id; null while nothing is loaded.
	 */
	static byte[][] sounds = null;
	static Player[] players = new Player[2];
	static InputStream[] streams = new InputStream[2];
	/**
	 * Id of the sound loaded on each channel, or -1 when the channel is empty. Both entries are 0
	 * until stopAll runs, which the constructor triggers.
	 */
	static int[] playingIds = new int[2];
	static VolumeControl[] volumeControls = new VolumeControl[2];
	/**
	 * Last requested music id. It is kept while the volume is muted so setVolume can bring the
	 * music back.
	 */
	static int musicId = -1;
	static int secondaryId = -1;
	static boolean loopStarted = false;
	/**
	 * True after music was started to loop forever. resumeMusic only replays music while this is
	 * set.
	 */
	static boolean musicEnabled = true;
	
	public static int counter = 0;
	
	public SoundPlayer()
	{
		// The argument is ignored; the call marks both channels empty and drops any loaded sounds.
		unloadAll(100);
	}
	
	/*
	 * Player stopping
	 */
	static void stopAll()
	{
		// Releases both channels and marks them empty but leaves the loaded sound bytes, musicId
		// and musicEnabled untouched.
		for (int i = 0; i < 2; i++)
		{
			if (players[i] != null)
				players[i].close();
			players[i] = null;
			if (streams[i] != null)
			{
				try
				{
					streams[i].close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			streams[i] = null;
			volumeControls[i] = null;
			playingIds[i] = -1;
		}
	}

	static void unloadAll(int garbage)
	{
		// The garbage argument is ignored; players are stopped first so no player still reads from
		// sound data being dropped.
		stopAll();

		if (sounds != null)
		{
			for (int i = 0; i < sounds.length; i++)
				sounds[i] = null;
			sounds = null;
		}
	}

	/*
	 * Sound loading
	 */
	static void loadSounds(int garbage, byte[][] theSounds)
	{
		// An empty array is ignored and the previously loaded sounds stay in place; a null array
		// throws.
		if (theSounds.length <= 0)
			return;

		if (sounds != null)
			unloadAll(100);

		// Only the outer array is copied; each entry still refers to the caller's byte array.
		sounds = new byte[theSounds.length][];
		for (int i = 0; i < theSounds.length; i++)
			sounds[i] = theSounds[i];
	}

	static void resetMusic(int unloadSounds)
	{
		stopAll();
		// A nonzero argument also drops the loaded sounds. Clearing musicId keeps setVolume from
		// resuming music afterwards.
		if (unloadSounds != 0)
			unloadAll(100);

		musicId = -1;
		loopStarted = false;
	}

	static void play(int soundId, int loopCount)
	{
		playOnChannel(soundId, loopCount, SPK_PLAYER_MUSIC);
	}

	/**
	 * A new player is only realized and prefetched by startSound, not started, so a sound that
	 * differs from the channel's current one needs two calls. The first builds the player and
	 * records the id, and the second takes the replay branch, which starts it. A sound already on
	 * the channel gets only the second call, which restarts it.
	 */
	static void playOnChannel(int soundId, int loopCount, int channel)
	{
		synchronized (volumeLevels)
		{
			if (playingIds[channel] != soundId)
				startSound(soundId, loopCount, channel);

			startSound(soundId, loopCount, channel);
		}
	}

	/**
	 * A single startSound call starts a sound that is already loaded on the channel, but for a new
	 * sound it only prepares the player.
	 */
	static void startOnChannel(int soundId, int loopCount, int channel)
	{
		synchronized (volumeLevels)
		{
			startSound(soundId, loopCount, channel);
		}
	}

	/*
	 * Internal playing method: Big monster
	 */
	static void startSound(int soundId, int loopCount, int channel)
	{
		// When muted, only the music id is remembered so it can be resumed later; no player is
		// built.
		if (volumeIndex == 0)
		{
			if (channel == SPK_PLAYER_MUSIC)
				musicId = soundId;
			return;
		}

		int slot = channel;
		if (players[slot] != null)
		{
			boolean replay = false;
			if (playingIds[slot] == soundId)
			{
				replay = true;
				// will use the same sound object, checked just before finish playing:
				// player.getState() == player.STARTED then ignore
				if (slot == SPK_PLAYER_MUSIC && players[slot].getState() == Player.STARTED)
					return;
			}

			// A different sound was on the channel: its player and stream are released, and
			// control falls through to build a player for the new sound.
			if (!replay)
			{
				players[slot].deallocate();
				players[slot].close();
				players[slot] = null;
				try
				{
					streams[slot].close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				streams[slot] = null;
				volumeControls[slot] = null;
				playingIds[slot] = -1;
			}
			else
			{
				try
				{
					// Rewinds so a replay begins from the start; a failure here is printed and the
					// start is still attempted.
					players[slot].setMediaTime(0L);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				// A loop count of 0 is not accepted by Player.setLoopCount, so it is mapped to -1,
				// which loops indefinitely.
				if (loopCount == 0)
					loopCount = -1;

				players[slot].setLoopCount(loopCount);
				try
				{
					players[slot].start();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				volumeControls[slot].setLevel(volumeLevels[volumeIndex]);
				// On the music channel, an endless loop marks the music as resumable; a finite
				// count clears musicEnabled, so resumeMusic will not restart one-shot music.
				if (slot == SPK_PLAYER_MUSIC)
					if (loopCount == -1)
					{
						loopStarted = true;
						musicEnabled = true;
					}
					else
						musicEnabled = false;
				return;
			}
		}

		// No sounds, an id out of range or an empty entry leave the channel empty and silent.
		if (sounds == null)
			return;
		if (soundId < 0 || soundId >= sounds.length)
			return;
		if (sounds[soundId] == null)
			return;

		String[] soundTypes = { "audio/x-wav", "audio/mpeg", "audio/midi" };
		int typeIndex = -1;

		// The header decides the MIME type: "MThd" at offset 0 means MIDI and "WAVE" at offset 8
		// means WAV; anything else is passed as MPEG audio. Data needs at least 4 bytes, and 12
		// bytes when it is not MIDI.
		if ((sounds[soundId][0] == 'M') && (sounds[soundId][1] == 'T') && (sounds[soundId][2] == 'h') && (sounds[soundId][3] == 'd'))
			typeIndex = 2;
		else if ((sounds[soundId][8] == 'W') && (sounds[soundId][9] == 'A') && (sounds[soundId][10] == 'V') && (sounds[soundId][11] == 'E'))
			typeIndex = 0;
		else
			typeIndex = 1;

		// The stream is kept per channel so it can be closed when the player is torn down.
		streams[slot] = new ByteArrayInputStream(sounds[soundId]);

		try
		{
			// If the player cannot be created, the method returns before any id is recorded for
			// this sound.
			players[slot] = Manager.createPlayer(streams[slot], soundTypes[typeIndex]);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return;
		}

		try
		{
			// Failures in realize and prefetch are only printed; setup continues to the volume
			// lookup.
			players[slot].realize();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		try
		{
			players[slot].prefetch();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// The player is left prefetched but not started; the new id is recorded at the end so the
		// next startSound call for it takes the replay branch and starts playback.
		volumeControls[slot] = (VolumeControl) players[slot].getControl("VolumeControl");
		volumeControls[slot].setLevel(volumeLevels[volumeIndex]);

		if (slot == SPK_PLAYER_MUSIC)
			musicId = soundId;
		if (slot == SPK_PLAYER_AMBIENT)
			secondaryId = soundId;
		playingIds[slot] = soundId;
	}

	static void stopMusicAndAmbient()
	{
		// Each call stops whichever channel holds the remembered id. stopSoundInternal clears
		// musicId, secondaryId and musicEnabled.
		synchronized (volumeLevels)
		{
			stopSoundInternal(musicId, false);
			stopSoundInternal(secondaryId, false);
		}
	}

	/*
	 * Stopping sound
	 */
	static void stopSound(int soundId, boolean unload)
	{
		synchronized (volumeLevels)
		{
			stopSoundInternal(soundId, unload);
		}
	}

	/**
	 * Finds the channel whose playing id matches and releases it; an id that is not loaded on
	 * either channel changes nothing. Stopping the music channel clears musicEnabled, and the
	 * remembered music or ambient id is forgotten only when it is this sound.
	 */
	static void stopSoundInternal(int soundId, boolean unload)
	{
		if (sounds == null)
			return;

		if (soundId < 0 || soundId >= sounds.length)
			return;
		if (sounds[soundId] == null)
			return;

		/* Identify the channel playing this sound */
		int channel = -1;
		for (int i = 0; i < 2; i++)
			if (soundId != -1 && playingIds[i] == soundId)
			{
				channel = i;
				break;
			}
		if (channel == -1)
			return;

		if (channel == SPK_PLAYER_MUSIC)
			musicEnabled = false;

		if (players[channel] != null)
		{
			if (musicId == soundId)
			{
				musicId = -1;
				loopStarted = false;
			}

			if (secondaryId == soundId)
				secondaryId = -1;

			players[channel].deallocate();
			players[channel].close();
			players[channel] = null;

			try
			{
				streams[channel].close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			streams[channel] = null;
			volumeControls[channel] = null;
			playingIds[channel] = -1;
		}
	}

	static void setVolume(int volume)
	{
		// volume is an index into volumeLevels, not a level. Index 0 closes both players but keeps
		// musicId, so raising the volume again can restart the music.
		volumeIndex = (byte) volume;

		if (volumeIndex == 0)
		{
			for (int i = 0; i < 2; i++)
				if (players[i] != null)
				{
					players[i].close();
					players[i] = null;
					try
					{
						streams[i].close();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					streams[i] = null;
					volumeControls[i] = null;
					playingIds[i] = -1;
				}
		}
		else
		{
			// The music was requested while muted or closed by muting, so it is rebuilt through
			// resumeMusic, which only acts while musicEnabled is set.
			if (musicId != -1 && players[SPK_PLAYER_MUSIC] == null)
				resumeMusic();

			for (int i = 0; i < 2; i++)
				if (volumeControls[i] != null)
					volumeControls[i].setLevel(volumeLevels[volumeIndex]);
		}
	}

	static void suspendMusic()
	{
		int savedMusicId;
		boolean savedMusicEnabled;
		// stopMusicAndAmbient forgets musicId and clears musicEnabled, so both are saved and
		// restored to let resumeMusic restart the same music later. Locking the monitor again
		// inside stopMusicAndAmbient is allowed because Java monitors are reentrant.
		synchronized (volumeLevels)
		{
			savedMusicId = musicId;
			savedMusicEnabled = musicEnabled;

			stopMusicAndAmbient();

			musicId = savedMusicId;
			musicEnabled = savedMusicEnabled;
		}
	}

	static void resumeMusic()
	{
		// The loop count 0 becomes an endless loop in startSound. When musicId is -1, the range
		// check in startSound stops anything from playing.
		if (musicEnabled)
			play(musicId, 0);
	}

	static void update()
	{
	}
}
