/*
 * Full-screen canvas that draws a fixed list of text lines on white with two soft-key labels at
 * the bottom. Key codes -7, -22 and 22 end the owning midlet, and any other key starts a
 * GameStarter on a new thread.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class HelpCanvas extends Canvas {

    String[] lines;
    final TrialMidlet owner;

    HelpCanvas(TrialMidlet owner) {
        this.owner = owner;
        lines = new String[]{
            "感谢使用晨风软件",
            "出品的游戏。",
            "如果希望继续体验",
            "需要发送两条短信",
            "购买本游戏。",
            "成功后永久免费。",
            "资费2元/条。",
            "感谢您的支持!",};
    }

    protected void paint(Graphics g) {
        int h = getHeight();
        // Row spacing grows with screen height: 25 above 200 pixels, 20 above 160, otherwise 16,
        // so a 180-pixel screen gets 20.
        int lineHeight;
        if (h > 200) {
            lineHeight = 25 * 1;
        } else if (h > 160) {
            lineHeight = 20 * 1;
        } else {
            lineHeight = 16 * 1;
        }
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), h);
        g.setColor(0);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        for (int i = 0; i < lines.length; i++) {
            // Anchor 0 acts as TOP|LEFT, so the top of line i sits at i*lineHeight.
            g.drawString(lines[i], 5, i * lineHeight, 0);
        }
        g.drawString("确定", 5, h - 2, Graphics.LEFT | Graphics.BOTTOM);
        g.drawString("取消", getWidth()-5, h - 2, Graphics.RIGHT | Graphics.BOTTOM);
    }

    protected void keyPressed(int keyCode) {
        switch (keyCode) {
            case -7:
            case -22:
            case 22:
                owner.notifyDestroyed();
                break;
            default:
                // Each such key press starts another thread.
                new Thread(new GameStarter(owner)).start();
        }
    }
}
