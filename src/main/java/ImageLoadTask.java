import java.io.IOException;
import java.util.TimerTask;

import javax.microedition.lcdui.Image;

/**
 * Loads the splash image /splash.png and shows it on the splash canvas. A missing image leaves
 * the canvas blank.
 */
final class ImageLoadTask extends TimerTask {

    final RegistrationMidlet owner;

    ImageLoadTask(RegistrationMidlet owner, Object unused) {
        this.owner = owner;
    }

    public void run() {
        Image image = null;
        try {
            image = Image.createImage("/splash.png");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        RegistrationMidlet.setImage(owner, image);
        RegistrationMidlet.openGameCanvas(owner);
    }
}
