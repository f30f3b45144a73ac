import java.io.IOException;

/**
 * Buys the game by SMS: sends the two purchase messages and, when both are accepted, writes the
 * trial record as (counter, true) and brings back the screen the purchase screen replaced. A
 * refused message leaves everything as it was.
 */
final class GameStarter implements Runnable {

    final TrialMidlet owner;

    GameStarter(TrialMidlet owner) {
        this.owner = owner;
    }

    public void run() {
        try {
            for (int i = 0; i < 2; i++) {
                RequestSender.send("sms://" + TrialMidlet.smsNumber,
                        TrialMidlet.productCode + " " + TrialMidlet.channelId);
            }
        } catch (IOException ex) {
            return;
        }
        RecordFile.markPaid("yzgf_try");
        TrialMidlet.getDisplay(owner).setCurrent(TrialMidlet.getPreviousDisplayable(owner));
    }
}
