/*
 * Tests ControlRemapper on a short tune of raw bytes. It also tests the music the engine plays,
 * reading the channel volumes back out of the emulator's MIDI player by reflection.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.media.Player;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.junit.Test;

public class MusicTest {

    /** a note, a volume of 100 on channel 0 and a note whose last byte is no 0 */
    private static final byte[] TUNE = { 0, (byte) 0x90, 60, 100, 0, (byte) 0xB0, 7, 100, 0,
            (byte) 0x90, 64, 90 };

    /**
     * Remaps a copy of data and reads it back whole; remapping must succeed and one read must
     * return every byte.
     */
    private static byte[] remap(byte[] data, int master) throws Exception {
        ControlRemapper remapper = new ControlRemapper(data);
        assertTrue(remapper.remapControlChanges(master));
        byte[] out = new byte[data.length];
        assertEquals(data.length, remapper.openStream().read(out));
        return out;
    }

    @Test
    public void volumesAreShiftedByMasterCappedAtLimitAndEveryOtherByteIsKept() throws Exception {
        // Master 0 leaves every byte as it was.
        assertArrayEquals(TUNE, remap(TUNE, 0));
        byte[] silent = remap(TUNE, -127);
        // Byte 7 is the value of controller 7: 100 - 127 is below 0 and ends at 0.
        assertEquals(0, silent[7]);
        byte[] loud = remap(TUNE, 40);
        // 100 + 40 = 140 is capped at 127.
        assertEquals(127, loud[7]);
        loud[7] = 100;
        // With byte 7 put back, the rest matches, note bytes included, so only the volume value
        // was shifted.
        assertArrayEquals(TUNE, loud);
    }

    @Test
    public void aControlChangeCutShortAtTheEndFails() {
        byte[] cut = Arrays.copyOf(TUNE, 6);
        // Six bytes end after 0xB0 and 7, before the value, so remapping reports failure.
        assertFalse(new ControlRemapper(cut).remapControlChanges(0));
    }

    /** the channel volumes in the sequence the MIDI player was opened with */
    private static String volumes(Player player) throws Exception {
        // Reads the private field "sequence" of the player's own class.
        Field field = player.getClass().getDeclaredField("sequence");
        field.setAccessible(true);
        StringBuffer found = new StringBuffer();
        for (Track track : ((Sequence) field.get(player)).getTracks()) {
            for (int i = 0; i < track.size(); i++) {
                MidiEvent event = track.get(i);
                if (event.getMessage() instanceof ShortMessage) {
                    ShortMessage message = (ShortMessage) event.getMessage();
                    // Collects controller 7 values, each followed by a space.
                    if (message.getCommand() == ShortMessage.CONTROL_CHANGE
                            && message.getData1() == 7) {
                        found.append(message.getData2()).append(' ');
                    }
                }
            }
        }
        return found.toString();
    }

    @Test
    public void fireOnTheTitleSwitchesTheMusicAndHidingStopsIt() throws Exception {
        Harness.startHeld();
        GameCore.fireCommand(16, 103);
        // Command 103 does not remake the player, so the music is expected at its written volume
        // while soundMaster is 0.
        assertEquals("100 ", volumes(GameCore.player));

        Harness.press(-5);
        assertEquals(-127, GameCore.soundMaster);
        // playMusic closed the old player and made a new one from bytes remapped with -127, so the
        // volume reads 0.
        assertEquals("0 ", volumes(GameCore.player));
        assertEquals(Player.STARTED, GameCore.player.getState());
        Harness.canvas.hideNotify();
        assertTrue(GameCore.player.getState() != Player.STARTED);
        Harness.canvas.showNotify();
        // onShow sets the media time and starts the same player again.
        assertEquals(Player.STARTED, GameCore.player.getState());

        Harness.press(-5);
        assertEquals("100 ", volumes(GameCore.player));
    }
}
