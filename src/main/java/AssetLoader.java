import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads the game's images and music from the suite's resources.
 */
public final class AssetLoader {

    /** Loads image id from /img/id.png into GameCore.images[id]; a missing one stays null. */
    public final void loadImage(int id) {
        try {
            GameCore.images[id] = Image.createImage("/img/" + id + ".png");
        } catch (Exception e) {
            // a missing image stays null and is not drawn
        }
    }

    /** Reads the music once and keeps its bytes in GameCore.assetCache. */
    public final void loadMusic() {
        // assetCache is also the loaded flag: a later call reads nothing, and a failed read leaves
        // it null, so the next call tries again.
        if (GameCore.assetCache != null) {
            return;
        }
        try {
            InputStream in = getClass().getResourceAsStream("/music.mid");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Copies one byte at a time until read returns -1 at the end of the stream.
            for (int b = in.read(); b != -1; b = in.read()) {
                out.write(b);
            }
            in.close();
            GameCore.assetCache = out.toByteArray();
        } catch (Exception e) {
            // without the music nothing is played
        }
    }
}
