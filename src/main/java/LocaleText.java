/**
 * The texts GameCanvas.getText reads as tables 0, 1 and 2, as UTF-8 bytes by index.
 */
public class LocaleText {

    /**
     * Dialog nodes by id, each "title|portrait|body|choices": portrait is a frame of image 20 (-1
     * none); choices are "label=target" or a bare target, split by ';'. A target below 1000 is the
     * next node, 1000 and 1001 close the dialog.
     */
    static final byte[][] general = utf8(new String[] {
        "Old Sage|0|Welcome, traveller. These halls were quiet for a long time, and few come this way"
            + " any more. The road ahead holds doors, levers and things that do not like strangers."
            + " Will you hear what I know of it?|Tell me more=1;Farewell=1000",
        "Old Sage|0|Pull the levers to open the way, and mind the guards: they fight in three lanes."
            + " Good luck.|1001",
        "Healer|1|Rest a moment. Your wounds are closed and your strength is back.|1001",
    });

    /** 2 loading, 4/5 sound on/off, 6 game over, 7 passcode prompt, 8 the jump-in hint. */
    static final byte[][] interfaceTexts = utf8(new String[] {
        "", "", "Loading...", "", "On", "Off", "Game over", "Enter the passcode:",
        "Press 1 to jump to this chapter.",
    });

    /** 0 title, 1-2 instruction pages, 4 win, 5 lose, 6 the second win line. */
    static final byte[][] battleTexts = utf8(new String[] {
        "Battle",
        "Enemies stand in three lanes. Choose a lane with 4 and 6, then press 5 to attack it.",
        "Repeat the combo shown in the lane with 2, 4, 6, 8 and 5 to strike. 0 spends mana to hit"
            + " every lane.",
        "", "Victory!", "Defeat", "The enemies flee.",
    });

    private static byte[][] utf8(String[] texts) {
        byte[][] bytes = new byte[texts.length][];
        for (int i = 0; i < texts.length; i++) {
            try {
                bytes[i] = texts[i].getBytes("UTF-8");
            } catch (Exception ex) {
                bytes[i] = texts[i].getBytes();
            }
        }
        return bytes;
    }
}
