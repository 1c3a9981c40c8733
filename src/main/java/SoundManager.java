/*
 * Keeps a static registry of MMAPI players in three parallel vectors (player, resource path, MIME
 * type index), addressed by 1-based handles that load returns. Only one sound plays at a time:
 * play stops every other player before starting a new index, rebuilding a closed player from its
 * path, and replays the current index by stopping and rewinding it. An instance must be
 * constructed first, because load and play reach getResourceAsStream through it. Volume is kept on
 * a 0–100 scale, set in steps of 20.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager
{
	/**
	 * Indexed by the type value stored in sourceTypes.
	 */
	private static String[] mimeTypes =
		{ "audio/x-wav", "audio/mpeg", "audio/x-mmf", "audio/amr",
							"audio/midi", "audio/x-tone-seq" };
	private static Vector players = new Vector();
	private static Vector sources = new Vector();
	private static Vector sourceTypes = new Vector();
	/**
	 * Number of successful loads, equal to the vectors' size, since release clears slots but never
	 * removes them.
	 */
	private static int count = 0;
	/**
	 * Zero-based index of the player that play last started, or -1 after stopAll.
	 */
	private static int playingIndex = -1;
	private static int volume = 100;
	private static SoundManager instance = null;

	private static boolean started = false;

	public SoundManager()
	{
		// Only the first instance is kept.
		if (instance == null)
		{
			instance = this;
		}
	}

	/**
	 * The type argument is not read: every sound is created with the MIME type at index 4, and
	 * that index is recorded. Returns the new 1-based handle, e.g. 3 for the third successful
	 * load, or 0 on failure.
	 */
	public static int load(String path, byte type)
	{
		try
		{
			InputStream in = instance.getClass().getResourceAsStream(path);
			Player player = Manager.createPlayer(in, mimeTypes[4]);
			player.realize();
			players.addElement(player);
			sources.addElement(path);
			sourceTypes.addElement(new Byte((byte) 4));
			count++;
			new StringBuffer().append("Sound (").append(path).append(") realize");
			return count;
		}
		catch (Exception e)
		{
			new StringBuffer()
									.append("Sound (")
									.append(path)
									.append(") init FEHLGESCHLAGEN(")
									.append(e.getMessage()).append(").");
		}
		return 0;
	}

	/**
	 * Closes the player and nulls its slot but keeps the position, so later handles stay valid;
	 * play on a released handle returns early. Always returns 0.
	 */
	public static int release(int index)
	{
		index -= 1;
		if ((index >= players.size()) || (index < 0))
		{
			new StringBuffer()
									.append("Release: Sound(").append(index)
									.append("): nicht vorhanden!");
			return 0;
		}
		Player player = (Player) players.elementAt(index);
		if (player != null)
		{
			player.close();
			new StringBuffer()
									.append("Realese: Sound(")
									.append(sources.elementAt(index)).append("): entfernt = ")
									.append(players.elementAt(index));
		}
		else
		{
			new StringBuffer()
									.append("Realese: Sound(")
									.append(sources.elementAt(index)).append("): bereits entfernt!");
		}
		players.setElementAt(null, index);
		sources.setElementAt(null, index);
		sourceTypes.setElementAt(null, index);
		return 0;
	}

	public static void play(int index, int loopCount)
	{
		index -= 1;
		if ((index >= players.size()) || (index < 0))
		{
			new StringBuffer().append("Play: Sound(").append(index)
									.append("): nicht vorhanden!");
			return;
		}
		Player player = (Player) players.elementAt(index);
		// A released slot, a volume of 0 or a loop count of 0 makes the call do nothing.
		if ((player == null) || (volume == 0) || (loopCount == 0))
		{
			if (player == null)
				new StringBuffer()
										.append("Play: Sound(")
										.append(index)
										.append("): nicht vorhanden! Sound Released!");
			else if (volume == 0)
				new StringBuffer()
										.append("Play: Sound(")
										.append(sources.elementAt(index))
										.append("): Wird nicht gespielt weil volume = 0!");
			else if (loopCount == 0)
				new StringBuffer().append("Play: Sound(")
										.append(sources.elementAt(index))
										.append("): loopCount = 0 ungueltig!");
			return;
		}
		new StringBuffer().append("Play: Sound(")
								.append((String) sources.elementAt(index))
								.append("): ");
		// A new index stops all players first; a closed player is rebuilt from its stored path and
		// type, and a failure there ends the call.
		if (index != playingIndex)
		{
			stopAll();
			if (player.getState() == Player.CLOSED)
			{
				try
				{
					InputStream in = instance.getClass()
											.getResourceAsStream(
											(String) sources
													.elementAt(index));
					player = Manager
									.createPlayer(
											in,
											mimeTypes[((Byte) sourceTypes
													.elementAt(index))
													.byteValue()]);
					player.realize();
					players.setElementAt(player, index);
				}
				catch (Exception e)
				{
					return;
				}
			}
			playingIndex = index;
			try
			{
				player.prefetch();
			}
			catch (Exception e)
			{
				new StringBuffer()
										.append("prefetch FEHLGESCHLAGEN(")
										.append(e.getMessage()).append("), ");
			}
		}
		else
		{
			// Replaying the same index only stops it; the rewind below restarts it from the
			// beginning.
			try
			{
				player.stop();
			}
			catch (Exception e)
			{
				new StringBuffer()
										.append("stop FEHLGESCHLAGEN(")
										.append(e.getMessage()).append("), ");
			}
		}
		try
		{
			player.setMediaTime(0);
		}
		catch (Exception e)
		{
			new StringBuffer()
									.append("setMediaTime(0) FEHLGESCHLAGEN(")
									.append(e.getMessage()).append("), ");
		}
		// Any count below -1 becomes -1, which MMAPI treats as looping indefinitely.
		if (loopCount < -1)
			loopCount = -1;
		player.setLoopCount(loopCount);
		VolumeControl volumeControl = (VolumeControl) player
								.getControl("VolumeControl");
		// On each play the player is unmuted and set to the current volume.
		if (volumeControl != null)
		{
			volumeControl.setMute(false);
			volumeControl.setLevel(volume);
			new StringBuffer().append("volumeControl.setLevel(").append(
									volume).append("), ");
		}
		try
		{
			player.start();
		}
		catch (Exception e)
		{
			new StringBuffer().append("start FEHLGESCHLAGEN(")
									.append(e.getMessage()).append(").");
		}
		started = false;
	}

	public static void stopAll()
	{
		started = false;
		playingIndex = -1;
		// Started or prefetched players are stopped and deallocated, which returns them to the
		// realized state; other players are skipped.
		for (int i = 0; i < count; i++)
		{
			Player player = (Player) players.elementAt(i);
			if ((player == null)
									|| ((player.getState() != Player.STARTED) && (player
											.getState() != Player.PREFETCHED)))
			{
				continue;
			}
			try
			{
				player.stop();
				new StringBuffer().append("Stop: Sound(").append(
										(String) sources.elementAt(i)).append(
										") stoped, ");
			}
			catch (Exception e)
			{
				new StringBuffer().append("Stop: Sound(").append(
										(String) sources.elementAt(i))
										.append(") stop FEHLGESCHLAGEN(")
										.append(e.getMessage()).append("), ");
			}
			try
			{
				new StringBuffer().append("Stop: Sound(").append(
										(String) sources.elementAt(i)).append(
										") dealocate, ");
				player.deallocate();
				new StringBuffer().append("Stop: Sound(").append(
										(String) sources.elementAt(i)).append(
										") dealocated, ");
			}
			catch (Exception e)
			{
				new StringBuffer().append("deallocate FEHLGESCHLAGEN(").append(
										e.getMessage()).append(").");
			}
		}
	}

	public static int setVolume(int level)
	{
		// The level is clamped to 0–5 and scaled by 20, e.g. 7 becomes 5 and gives volume 100; the
		// clamped level is returned.
		if (level < 0)
			level = 0;
		if (level > 5)
			level = 5;
		volume = level * 20;
		return level;
	}

	public static void vibrate(int duration)
	{
		MainCanvas.display.vibrate(duration);
	}
}
