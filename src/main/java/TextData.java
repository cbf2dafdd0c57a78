/**
 * The game's texts, as the byte arrays that Widget takes.
 */
public final class TextData {

    /** middle text of a soft-key bar that shows the icon (image 2) in its place */
    public static byte[] iconText = "Sound".getBytes();

    /** the title, two lines that take turns in a one-line box */
    public static byte[] title = "MIDP GAME\nwith a touch bar".getBytes();

    /** the help text under the title */
    public static byte[] help = ("Up and down (2 and 8) scroll this text; the arrows in the bar below"
            + " show where more of it lies. The left soft key plays and the right soft key exits."
            + " Fire (5) switches the music on and off. On the touch bar, tap the keys drawn"
            + " there: the corner key switches between the game keys and the number keys."
            + " In the name field, type with the number keys: tap a key again for its next"
            + " letter, and left deletes.").getBytes();

    /**
     * Soft-key labels. Their commands are run by fireCommand. All texts are ASCII, so drawText
     * reads one byte per character.
     */
    public static byte[] play = "Play".getBytes();

    public static byte[] exit = "Exit".getBytes();

    public static byte[] back = "Back".getBytes();

    /** shown over the name field */
    public static byte[] namePrompt = "Your name:".getBytes();

    /** the name the field holds before the player types one */
    public static byte[] defaultName = "Player".getBytes();

    /** the input field's own label: the name field is drawn over it */
    public static byte[] nameLabel = new byte[0];
}
