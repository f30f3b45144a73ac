import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the owner's image centred on black; any key goes back to the screen it covered.
 */
final class SplashCanvas extends Canvas {

    final RegistrationMidlet owner;

    SplashCanvas(RegistrationMidlet owner) {
        this.owner = owner;
    }

    protected void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        Image image = RegistrationMidlet.getImage(owner);
        if (image != null) {
            g.drawImage(image, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    protected void keyPressed(int keyCode) {
        RegistrationMidlet.restoreDisplay();
    }
}
