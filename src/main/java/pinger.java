/*
 * Repeatedly checks whether a host and port answer, and shows each result on one form. The
 * constructor builds the input widgets, and startApp shows them through mainScreen. The Ok command
 * picks a checker by port: HTTP for 80, HTTPS for 443, and a raw socket for any other port. Each
 * checker clears the form, swaps Ok for Stop, and starts a Timer whose task opens a new connection
 * at the chosen interval, appends a success or failure line, and may flash or vibrate. Stop
 * cancels the shared timer field and rebuilds the input screen.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.HttpsConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class pinger extends MIDlet implements CommandListener {
  Display display;
  /**
   * The same form serves as both the input screen and the result log, and deleteAll switches
   * between the two.
   */
  Form form = new Form("Mod By Kestrel");
  TextField host;
  TextField port;
  private TextField interval;
  private Command ok;
  private Command exit;
  private Command stop;
  private Timer timer;
  /**
   * Length in milliseconds passed to display.vibrate on each success.
   */
  int vInterval = 1000;
  /**
   * Index 0 turns on backlight flashing and index 1 turns on vibration, because the timer tasks
   * test these indexes; the append order in the constructor must therefore stay the same.
   */
  ChoiceGroup options = new ChoiceGroup("Options", Choice.MULTIPLE);

  public pinger() {
    options.append("Flash on alive", null);
    options.append("Vibrate on alive", null);
    host = new TextField("Host", "0.facebook.com", 50, TextField.URL);
    port = new TextField("Port", "80", 10, TextField.NUMERIC);
    interval = new TextField("Interval", "3", 5, TextField.NUMERIC);
    ok = new Command("Ok", Command.OK, 1);
    exit = new Command("Exit", Command.EXIT, 2);
    stop = new Command("Stop", Command.STOP, 1);
  }

  /**
   * Calls flashBacklight with 250 ms four times in a row, running on the timer thread.
   */
  public void flash() {
    for (int i = 0; i < 4; i++) {
      display.flashBacklight(250);
    }
  }

  public void mainScreen(){
    // Clearing first drops earlier result lines, and removing Stop keeps the input screen from
    // offering Stop alongside Ok.
    form.deleteAll();
    form.removeCommand(stop);
    form.append(host);
    form.append(port);
    form.append(interval);
    form.append(options);
    form.addCommand(exit);
    form.addCommand(ok);
    form.setCommandListener(this);
    display.setCurrent(form);
  }

  public void ping() {
    form.deleteAll();
    form.removeCommand(ok);
    form.addCommand(stop);
    // The new Timer goes into the shared field so the Stop command can cancel it; Stop is only
    // added after one of the three checkers has run.
    timer = new Timer();
    TimerTask task = new TimerTask() {
      public void run() {
        SocketConnection con = null;
        InputStream is = null;
        try {
          // Success here means the socket opened and an input stream was obtained; no bytes are
          // read.
          con = (SocketConnection)Connector.open("socket://" + host.getString() + ":" + port.getString());
          is = con.openInputStream();
          form.append(host.getString() + " Sukses Banget Gan\n");
          if (options.isSelected(0))
            flash();
          if (options.isSelected(1))
            display.vibrate(vInterval);
        }
        catch (IOException e) {
          form.append("Masih Gagal Bro " + host.getString() + "\n");
        }
        finally {
          try {
            if (is != null)
              is.close(); 
          }
          catch (IOException e) { e.printStackTrace(); }

          try
          {
            if (con != null)
              con.close(); 
          }
          catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    };
    // The interval field is in seconds, so "3" gives a 3000 ms period, and the zero delay runs the
    // first check at once.
    timer.schedule(task, 0L, 1000 * Integer.parseInt(interval.getString()));
  }
  public void pingHTTP() {
    form.deleteAll();
    form.removeCommand(ok);
    form.addCommand(stop);
    timer = new Timer();
    TimerTask task = new TimerTask() {
      public void run() {
        HttpConnection con = null;
        try {
          // The URL carries no port, so this check uses the default HTTP port, which matches the
          // port 80 choice.
          con = (HttpConnection)Connector.open("http://" + host.getString());
          // Any status other than 200, including a redirect, is reported as a failure.
          if (con.getResponseCode() != 200) {
            form.append("Masih Gagal Bro " + host.getString() + "\n");
          }
          else {
            form.append(host.getString() + " Sukses Banget\n");
            if (options.isSelected(0))
              flash();
            if (options.isSelected(1))
              display.vibrate(vInterval);
          }
        }
        catch (IOException e) {
          form.append("Masih Gagal Bro " + host.getString() + "\n");
        }
        finally {
          try {
            if (con != null)
              con.close(); 
          }
          catch (IOException e) {
            e.printStackTrace();
          }
        }
      } } ;
    timer.schedule(task, 0L, 1000 * Integer.parseInt(interval.getString()));
  }

  public void pingHTTPs()
  {
    form.deleteAll();
    form.removeCommand(ok);
    form.addCommand(stop);
    timer = new Timer();
    TimerTask task = new TimerTask() {
      public void run() {
        HttpsConnection con = null;
        InputStream is = null;
        try {
          // As in the HTTP check, the URL carries no port and uses the HTTPS default, which
          // matches the 443 choice.
          con = (HttpsConnection)Connector.open("https://" + host.getString());
          is = con.openDataInputStream();
          if (con.getResponseCode() != 200) {
            form.append("Masih Gagal Bro " + host.getString() + "\n");
          }
          else {
            form.append(host.getString() + " Sukses Banget Gan\n");
            if (options.isSelected(0))
              flash();
            if (options.isSelected(1))
              display.vibrate(vInterval);
          }
        }
        catch (IOException e) {
          form.append("Masih Gagal Bro " + host.getString() + "\n");
        }
        finally {
          try {
            if (is != null)
              is.close(); 
          }
          catch (IOException e) { e.printStackTrace(); }

          try {
            if (con != null)
              con.close(); 
          }
          catch (IOException e) {
            e.printStackTrace();
          }
        }
      } } ;
    timer.schedule(task, 0L, 1000 * Integer.parseInt(interval.getString()));
  }

  public void startApp() {
    // The display must be set before mainScreen, flash or vibrate use it, and this is where it is
    // assigned.
    display = Display.getDisplay(this);
    mainScreen();
  }

  public void pauseApp() {
  }

  public void destroyApp(boolean unconditional) {
    notifyDestroyed();
  }

  public void commandAction(Command c, Displayable d) {
    // Commands are told apart by their label text, so renaming a Command in the constructor means
    // changing these strings too.
    String label = c.getLabel();
    if (label.equals("Exit")) {
      destroyApp(true);
    }
    else if (label.equals("Stop")) {
      // A cancelled Timer cannot be scheduled again, which is why each checker creates a fresh one
      // when Ok is chosen next.
      timer.cancel();
      mainScreen();
    } else if (label.equals("Ok")) {
      // Port 80 is checked over HTTP, 443 over HTTPS, anything else with a raw socket
      if (Integer.parseInt(port.getString()) == 80)
        pingHTTP();
      else if (Integer.parseInt(port.getString()) == 443)
        pingHTTPs();
      else
        ping();
    }
  }
}
