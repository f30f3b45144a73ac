/**
 * Gets each message that SmsReceiver takes in.
 */
interface SmsListener {

    void onSmsReceived(SmsReceiver receiver);
}
