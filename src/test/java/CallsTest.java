/*
 * Tests what a game calls on GameMenuCanvas: string lookup across a language switch with its
 * fallbacks, sound loading from an archive, the archive format behind readEntry and
 * readEntryNames, line reading, record stores, timed buttons and quitting. Every test except the
 * archive one starts the phone first, because these calls read state that the start sets up.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;

/** What a game calls on GameMenuCanvas: strings, sounds, archives, records, buttons, quitting. */
public class CallsTest {

	/**
	 * Opens a fresh stream on each call, so every read starts at the archive's beginning.
	 */
	private static InputStream audio() {
		return CallsTest.class.getResourceAsStream("/audio.dat");
	}

	@Test
	public void stringsFollowTheLanguageAndFallBack() throws Exception {
		final GameMenuCanvas canvas = Phone.start(false);
		assertEquals("the list loaded only the _ML keys: a missing key reads \"\"", "", canvas.getProperty("X_NONE"));
		assertEquals("new game", canvas.getString("G_NEW_GAME", "-"));
		// DOWN then FIRE picks the second language in the list, which switches the strings to
		// French.
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		assertEquals("nouvelle partie", canvas.getString("G_NEW_GAME", "-"));
		assertEquals("G_YES falls back to M_YES", "oui", canvas.getString("G_YES", "-"));
		assertEquals("-", canvas.getString("G_NONE", "-"));
		// Once the language is chosen, a missing key reads null rather than the empty string
		// returned before.
		assertNull(canvas.getProperty("X_NONE"));
	}

	@Test
	public void soundsLoadOnceFromTheArchiveAndPlay() throws Exception {
		final GameMenuCanvas canvas = Phone.start(false);
		final int click = canvas.loadSound("click");
		assertTrue(click >= 0);
		assertEquals("the second call answers from the table", click, canvas.loadSound("click"));
		assertEquals(-1, canvas.loadSound("boom"));
		GameMenuCanvas.playSound(click, 1);
		// The started player is stored at the sound's id in the playing vector, read here by
		// reflection.
		assertNotNull(((Vector<?>) Phone.field(EngineCanvas.sound, "playing")).elementAt(click));
	}

	@Test
	public void archiveEntriesAndLines() throws Exception {
		assertEquals("RIFF", new String(GameMenuCanvas.readEntry(audio(), "click"), 0, 4));
		assertEquals(Arrays.asList("click"), GameMenuCanvas.readEntryNames(audio()));
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bytes);
		// Each entry is a name length, the name, an int offset and an int length, and a name
		// length of -1 ends the table. After a's entry come 14 bytes (bb's 2+2+4+4 and the closing
		// -1), so offset 14 lands on 7, 8 with length 2. After bb's entry come 4 bytes (the -1 and
		// 7, 8), so offset 4 lands on 1, 2, 3 with length 3.
		out.writeShort(1);
		out.writeBytes("a");
		out.writeInt(2 + 2 + 4 + 4 + 2);
		out.writeInt(2);
		out.writeShort(2);
		out.writeBytes("bb");
		out.writeInt(2 + 2);
		out.writeInt(3);
		out.writeShort(-1);
		out.write(new byte[] { 7, 8, 1, 2, 3 });
		assertArrayEquals("offsets count from the end of the entry", new byte[] { 7, 8 },
				GameMenuCanvas.readEntry(new ByteArrayInputStream(bytes.toByteArray()), "a"));
		assertArrayEquals(new byte[] { 1, 2, 3 },
				GameMenuCanvas.readEntry(new ByteArrayInputStream(bytes.toByteArray()), "bb"));
		assertEquals(Arrays.asList("a", "bb"),
				GameMenuCanvas.readEntryNames(new ByteArrayInputStream(bytes.toByteArray())));
		try {
			// A name that isn't in the archive throws a RuntimeException rather than returning
			// null.
			GameMenuCanvas.readEntry(audio(), "boom");
			fail("no such entry");
		} catch (final RuntimeException e) {
		}
		final DataInputStream lines = new DataInputStream(new ByteArrayInputStream("ab\ncd".getBytes()));
		assertEquals("ab", GameMenuCanvas.readLine(lines));
		assertEquals("a last line without '\\n'", "cd", GameMenuCanvas.readLine(lines));
		// Reading past the last line throws an IOException.
		try {
			GameMenuCanvas.readLine(lines);
			fail("the end");
		} catch (final Exception e) {
			assertTrue(e instanceof IOException);
		}
	}

	@Test
	public void recordsReplaceRecordOneAndAMissingStoreThrows() throws Exception {
		Phone.start(false);
		// The second write replaces the store's record instead of adding one, which the record
		// count checks.
		GameMenuCanvas.writeRecord("r", new byte[] { 1 });
		GameMenuCanvas.writeRecord("r", new byte[] { 2 });
		assertEquals(2, GameMenuCanvas.openRecordStream("r").read());
		assertEquals(1, RecordStore.openRecordStore("r", false).getNumRecords());
		try {
			// A store that was never written throws RecordStoreNotFoundException.
			GameMenuCanvas.openRecordStream("none");
			fail();
		} catch (final RecordStoreNotFoundException e) {
		}
	}

	@Test
	public void buttonsTimeOutAndQuitEndsTheMidlet() throws Exception {
		final GameMenuCanvas canvas = Phone.toMenu();
		assertEquals(20, canvas.getFontHeight());
		// The scene is changed here while holding the canvas's monitor.
		synchronized (canvas) {
			final Element button = canvas.createButton(canvas.getRoot(), "hello", (short) 7, 3);
			assertEquals(7, button.attributes[2]);
		}
		assertNotNull(Phone.find("hello"));
		// Four frames are enough for the button to time out and leave the scene.
		Phone.frames(4);
		assertNull(Phone.find("hello"));
		// Quitting ends the MIDlet at once, with no dialog in between.
		canvas.quitGame();
		assertTrue(Phone.ended());
	}
}
