/*
 * Opens an SMS server connection on a port and registers itself as its listener. Each notification
 * starts a thread that blocks on receive, stores the payload as bytes or text, and then hands
 * itself to the listener from RequestSender.
 */
import javax.microedition.io.Connector;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

/**
 * Simple sms listener.
 */
public final class SmsReceiver implements Runnable, MessageListener
{
  private MessageConnection  mc;
  private String             url;
  private byte[]             bts;
  private boolean            bin;
  private String             text;
  public String              s;

  public String getText()
  {
    return text;
  }

  public boolean openPort(final int p)
  {
    url = "sms://:"+p;
    try
    {
      mc = (MessageConnection)Connector.open(url);
      mc.setMessageListener(this);
      return true;
    }
    catch (Exception ignore)
    {
      // A failure in opening or in registering the listener is reported only as false.
      return false;
    }
  }

  public final void notifyIncomingMessage(final MessageConnection conn)
  {
    if(conn==null) 
      text = "no connection.";
    else
      new Thread(this).start();
  }

  public void run()
  {
    receiveMessage();
  }

  private void receiveMessage()
  {
    Message message=null;
    while(message==null)
    {
      try
      {
        message = mc.receive();
      }
      catch (Exception any)
      {
        // the exception class name is reported as the text
        s = any.getClass().getName();
        text = s; 
        return;
      }
    }
    if(message instanceof BinaryMessage)
    {
      bts = ((BinaryMessage)message).getPayloadData();
      // bin records whether bts or text holds the newest payload. The other field keeps its
      // previous value.
      bin = true; 
    } 
    else 
    {
      text = ((TextMessage)message).getPayloadText();
      bin = false;
    }
    // Delivery happens only after the payload fields are set. With no listener, the message stays
    // only in these fields.
    if(RequestSender.getListener()!=null)
      RequestSender.getListener().onSmsReceived(this);
  }
}
