import java.util.Vector;

/**
 * The conversation window of a stage. GameCanvas draws it and handles its keys in state 14; this
 * class holds its state and loads its nodes from LocaleText.general (format described there).
 */
public class Dialog {

    /** -1 closed, 0 loading, 1 shown. */
    byte state = -1;
    /** Frames since the last setState, counted by GameCanvas up to 10. */
    byte step;
    int idle;
    boolean dirty;
    boolean dirtyText;
    boolean canChoose;
    /** Integer targets: below 1000 the next node, 1000 closes with result 2, 1001 with result 1. */
    Vector choices = new Vector();
    byte selection;
    /** The node to load in state 0, then the chosen target. */
    short choice;
    byte result;
    short scrollY;
    byte scrollSteps;
    byte scrollTick;
    byte pageLines;
    short textHeight;
    String title = "";
    /** Blocks of "<gap>%text&", the gap in pixels above the block. */
    String body = "0% &";
    /** A frame of image 20, -1 for none. */
    byte portrait = -1;
    /** Released with the stage by GameCanvas; no node sets it. */
    Object attachment;
    /** The loading bar, unsized at -1 until GameCanvas sizes it. */
    short barPos = -1;
    short barStep = -1;
    short barEnd = -1;
    boolean barPending;

    /** State 0 also resets the bar, canChoose and result; choice stays as set. */
    void setState(byte s) {
        state = s;
        step = 0;
        if (s == 0) {
            barPos = -1;
            barStep = -1;
            barEnd = -1;
            barPending = false;
            canChoose = false;
            result = 0;
        }
    }

    /**
     * Loads node `choice` over the frames of state 0: title and portrait, then the body, then the
     * choices, each frame a step of the loading bar. Returns true on the frame that shows it.
     */
    boolean tick() {
        String node = GameCanvas.getText(0, choice, -1);
        barPending = true;
        switch (step) {
            case 1:
                title = part(node, 0);
                String frame = part(node, 1);
                portrait = (byte) (frame.length() == 0 ? -1 : Integer.parseInt(frame));
                return false;
            case 2:
                String text = part(node, 2);
                body = "0%" + (text.length() == 0 ? " " : text) + "&";
                return false;
            case 3:
                choices.removeAllElements();
                String list = part(node, 3);
                int labels = 0;
                while (list.length() > 0) {
                    int end = list.indexOf(';');
                    String item = end == -1 ? list : list.substring(0, end);
                    list = end == -1 ? "" : list.substring(end + 1);
                    int eq = item.indexOf('=');
                    choices.addElement(new Integer(Integer.parseInt(item.substring(eq + 1).trim())));
                    if (eq > 0) {
                        // The window marks no selection, so labels name the key that selects them.
                        body += "4%" + (labels++ == 0 ? "4: " : "6: ") + item.substring(0, eq) + "&";
                    }
                }
                if (choices.size() == 0) {
                    choices.addElement(new Integer(1001));
                }
                return false;
            default:
                barPending = false;
                setState((byte) 1);
                return true;
        }
    }

    /** Field i of a node, "" when absent. */
    private static String part(String node, int i) {
        for (; i > 0; i--) {
            int bar = node.indexOf('|');
            if (bar == -1) {
                return "";
            }
            node = node.substring(bar + 1);
        }
        int bar = node.indexOf('|');
        return bar == -1 ? node : node.substring(0, bar);
    }
}
