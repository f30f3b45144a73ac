import java.io.IOException;

/**
 * Registers by SMS: listens on PORT, sends the two verification messages to the billing number at
 * that port, and takes the replies that come back there. The first reply is shown on the form; the
 * second marks store "smyzgf_gamer1" registered and restores the display.
 */
final class VerifyTask implements Runnable, SmsListener {

    private static final String NUMBER = "10600000000";
    private static final int PORT = 16001;
    private static final String REQUEST = "YOUR_PRODUCT_CODE";
    /** Opened once per run of the program: a port can be listened on only once. */
    private static SmsReceiver receiver;
    private int replies;

    VerifyTask(RegistrationMidlet owner) {
    }

    public void run() {
        RequestSender.setListener(this);
        try {
            if (receiver == null) {
                SmsReceiver r = new SmsReceiver();
                if (!r.openPort(PORT)) {
                    throw new IOException("port " + PORT);
                }
                receiver = r;
            }
            for (int i = 0; i < 2; i++) {
                RequestSender.send("sms://" + NUMBER + ":" + PORT, REQUEST);
            }
        } catch (IOException ex) {
            RegistrationMidlet.getTextField().setString("短信发送失败，请重试。");
        }
    }

    public synchronized void onSmsReceived(SmsReceiver r) {
        replies++;
        if (replies == 1) {
            RegistrationMidlet.showSmsVerifiedMessage();
        } else if (replies == 2) {
            RecordFile.markPaid("smyzgf_gamer1");
            RegistrationMidlet.restoreDisplay();
        }
    }
}
