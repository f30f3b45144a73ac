/*
 * Timer task that opens the owning TrialMidlet's info canvas, at most once per instance because of
 * the fired flag.
 */
import java.util.TimerTask;

class SplashTask extends TimerTask {

    private boolean fired;
    final TrialMidlet owner;

    SplashTask(TrialMidlet owner) {
        this.owner = owner;
        fired = false;
    }

    public void run() {
        if (!fired) {
            fired = true;
            TrialMidlet.openInfoCanvas(owner);
        }
    }
}
