import java.io.ByteArrayInputStream;
import java.io.InputStream;

/*----------------------------------------------------------------------*/

/*                      class ControlRemapper                           */

/*----------------------------------------------------------------------*/

/**
 * Copies MIDI data and changes the value of every volume control change on
 * the way, so the volume is set when the data is loaded rather than during
 * playback.
*/
public final class ControlRemapper {
    /**
     * Subtracted from master in remap. For example, master 10 with offset 0 adds 10 to each
     * volume.
     */
    public int offset = 0;
    /**
     * The remapped volume is capped at this limit.
     */
    public int limit = 127;
    /*----------------------------------------------------------------------*/

    /*                        Class Member Variables                        */

    /*----------------------------------------------------------------------*/
    /** The remapped data */
    public byte[] output;
    /** The data we are remapping */
    public byte[] input;

    /** The current input byte we are looking at */
    public int pos;

    /*----------------------------------------------------------------------*/

    /*                            Constructor                               */

    /*----------------------------------------------------------------------*/

    public ControlRemapper(byte[] midifile) {
        input = midifile;
    }

    /*----------------------------------------------------------------------*/

    /*                              Operator                                */

    /*----------------------------------------------------------------------*/
    /**
     * Run through the MIDI data, looking for control changes and remapping each
     * volume controller found using our remap function.
     *
     */
    public final boolean remapControlChanges(int master) {
        // reset the index we are looking at
        pos = 0;

        // check for problems
        if (input == null) {
            return false;
        }
        // Every byte is read; a control change cut short at the end reads past it and fails.
        final int end = input.length;
        // create our output array
        try {
            // Bytes that are not volume changes are copied unchanged, so the output has the same
            // length as the input.
            output = new byte[input.length];
        } catch (Exception ex) {
            output = null;
            return false;
        }

        try {
            // while there is work to do
            while (pos < end) {

                // Copy this byte
                int event = input[pos];
                // Every byte is copied before it is looked at, so the output matches the input
                // except for volume values.
                output[pos++] = (byte) event;

                if (event < 0) {
                    // Java bytes are signed, so adding 256 gives 0 to 255. For example, -80
                    // becomes 0xB0.
                    event += 256;
                }

                // If this is an 0xBn MIDI Control Change then check for volume
                // controller and if found, remap
                if ((event - 0xB0) < 0X10 && (event - 0xB0) >= 0) {
                    // If this is a MIDI Control Change then get the controller
                    // number
                    int number = input[pos];
                    // A controller byte read past the end throws, and the method then returns
                    // false.
                    output[pos++] = (byte) number;

                    // Controller 7 is channel volume. The pos < end check keeps the value byte
                    // inside the array.
                    if (pos < end && number == 7) // CONTROL_VOLUME
                    {
                        // get the next data byte
                        int vol = input[pos];

                        // remap it and store it
                        output[pos++] = (byte) remap(vol, master);
                    }
                }
            }
            return true;

        } catch (Exception ee) {
            return false;
        }
    }

    // Shift a volume by the master value less the offset.
    private final int remap(int volume, int master) {
        // For example, master 5, offset 0 and volume 100 give 105. Anything over limit is capped
        // at limit, so the byte never becomes a status byte.
        final int shifted = volume + master - offset;
        // check to see that we don't have negative volume. :-)
        if (shifted >= 0) {
            return shifted > limit ? limit : shifted;
        }
        // Negative results are clamped to 0.
        return 0;
    }

    /**
     * Helper method to return an input stream to read the modified bytes
     *
     * @return an input stream to load from the modified midi data array
     */
    public final InputStream openStream() {

        // create a stream to read the data
        final InputStream is = new ByteArrayInputStream(output);
        // The stream is handed out only once; after this, output is null until the next remap.
        output = null;

        return is;
    }
}

/*----------------------------------------------------------------------*/

/*                          End of ControlRemapper                      */

/*----------------------------------------------------------------------*/
