import java.util.TimerTask;

/**
 * Opens the registration form when the timer fires.
 */
final class OnceTask extends TimerTask {

    final RegistrationMidlet owner;

    OnceTask(RegistrationMidlet owner) {
        this.owner = owner;
    }

    public void run() {
        RegistrationMidlet.openRegistrationForm(owner);
    }
}
