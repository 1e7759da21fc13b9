import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The game's sounds, each played on a new media player of the phone; nothing plays
 * while EngineCanvas.soundOn is off.
 */
public class Sound {

	private static final String[] TYPES = new String[] { "audio/midi", "audio/x-wav" };

	private final Vector sounds = new Vector();

	/** The player each sound last started, by id. */
	private final Vector playing = new Vector();

	private int volume = 100;

	/** type: 0 MIDI, 1 WAV. Returns the sound's id; throws when the phone can't play it. */
	public int load(final byte[] data, final int type) throws Exception {
		final Object[] sound = new Object[] { data, TYPES[type] };
		player(sound).close();
		this.sounds.addElement(sound);
		this.playing.setSize(this.sounds.size());
		return this.sounds.size() - 1;
	}

	private Player player(final Object[] sound) throws Exception {
		final Player player = Manager.createPlayer(new ByteArrayInputStream((byte[]) sound[0]), (String) sound[1]);
		player.prefetch();
		final VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
		if (control != null) {
			control.setLevel(this.volume);
		}
		return player;
	}

	public void play(final int id, final int loops) {
		if (!EngineCanvas.soundOn || id < 0) {
			return;
		}
		stop(id);
		try {
			final Player player = player((Object[]) this.sounds.elementAt(id));
			player.setLoopCount(loops);
			player.start();
			this.playing.setElementAt(player, id);
		} catch (final Exception e) {
			System.out.println("Error Playing Sound " + id + ": " + e);
		}
	}

	private void stop(final int id) {
		final Player player = (Player) this.playing.elementAt(id);
		if (player != null) {
			player.close();
			this.playing.setElementAt(null, id);
		}
	}

	public void stopAll() {
		for (int i = 0; i < this.playing.size(); i++) {
			stop(i);
		}
	}

	/** 0 to 100, for the sounds played from now on. */
	public void setVolume(final int volume) {
		this.volume = volume;
	}
}
