/*
 * Drives the pinger MIDlet headlessly through MicroEmulator and checks the text it adds to its
 * form. Before each test the MIDlet is started, the test waits for its Form, and the Form is
 * filled in. press types Host and Port into the first two fields and calls the MIDlet's command
 * listener directly on the test thread. line polls until a result item exists at the given index.
 * Local socket, HTTP and HTTPS servers on free ports act as targets, and a proxied Device records
 * vibrate lengths in a shared field.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class pingerTest {
  MIDlet midlet;
  Form form;
  /** Milliseconds of the last vibration, 0 when none. */
  final AtomicInteger vibration = new AtomicInteger();

  @Before
  public void start() throws Exception {
    Headless.main(new String[] {"pinger"});
    midlet = MIDletBridge.getCurrentMIDlet();
    // Polls at most 100 times, 50 ms apart, for about 5 s; if no Form appears, the lines below
    // fail.
    for (int t = 0; t < 100 && !(Display.getDisplay(midlet).getCurrent() instanceof Form); t++)
      Thread.sleep(50);
    form = (Form) Display.getDisplay(midlet).getCurrent();
    ((TextField) form.get(2)).setString("1");
    final Device device = DeviceFactory.getDevice();
    // Forwards every Device call to the real device, but first stores the duration argument of
    // vibrate, so the field always holds the last length requested.
    InvocationHandler recorder = (proxy, method, args) -> {
      if (method.getName().equals("vibrate"))
        vibration.set((Integer) args[0]);
      return method.invoke(device, args);
    };
    DeviceFactory.setDevice((Device) Proxy.newProxyInstance(
        Device.class.getClassLoader(), new Class<?>[] {Device.class}, recorder));
  }

  @After
  public void exit() {
    // exitEndsMidlet has already pressed Exit, so this sends it a second time in that test.
    press("Exit");
  }

  /** Fills Host and Port (when given) and presses the command with that label. */
  void press(String label, String... hostAndPort) {
    // Values go to form items by position: Host to item 0, Port to item 1. With no values, the
    // current field contents stay as they are.
    for (int i = 0; i < hostAndPort.length; i++)
      ((TextField) form.get(i)).setString(hostAndPort[i]);
    ((CommandListener) midlet).commandAction(new Command(label, Command.OK, 1), form);
  }

  /** Waits for the result line at this index. */
  String line(int index) throws InterruptedException {
    // Waits up to 5 s for more than index items; if none appears, get fails, and a non-StringItem
    // fails the cast.
    for (int t = 0; t < 100 && form.size() <= index; t++)
      Thread.sleep(50);
    return ((StringItem) form.get(index)).getText();
  }

  /** Starts the server answering 200 at "/" and 404 elsewhere; gives the Host that reaches it. */
  String serve(HttpServer server) {
    server.createContext("/", exchange -> {
      // A length of -1 sends no body, so "/" gets 200 and "/missing" gets 404.
      exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/") ? 200 : 404, -1);
      exchange.close();
    });
    server.start();
    // The server was bound to port 0, so the real port travels inside Host and differs from the
    // Port value the tests pass.
    return "localhost:" + server.getAddress().getPort();
  }

  @Test
  public void socketCheckTellsAliveThenDead() throws Exception {
    ServerSocket server = new ServerSocket(0);
    // The OS completes connections to a listening socket even without accept, so the check sees it
    // as alive.
    press("Ok", "localhost", "" + server.getLocalPort());
    assertEquals("localhost Sukses Banget Gan\n", line(0));
    server.close();
    // After close, connections are refused, so the next result, at index 1, is the failure text.
    assertEquals("Masih Gagal Bro localhost\n", line(1));
  }

  @Test
  public void httpCheckNeedsStatus200() throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    String host = serve(server);
    try {
      // The HTTP success text lacks the trailing word that the socket and HTTPS checks add.
      press("Ok", host, "80");
      assertEquals(host + " Sukses Banget\n", line(0));
      press("Stop");
      // After Stop the form is back to its input items, so this check's first result is again at
      // index 0.
      press("Ok", host + "/missing", "80");
      assertEquals("Masih Gagal Bro " + host + "/missing\n", line(0));
    } finally {
      server.stop(0);
    }
  }

  @Test
  public void httpsCheckTellsAlive() throws Exception {
    File store = new File(Files.createTempDirectory("pinger").toFile(), "localhost.p12");
    // Runs the JDK's keytool to create a self-signed RSA key for localhost with a matching SAN
    // entry; exit code 0 means the store was written.
    assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
        "-genkeypair", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "san=dns:localhost",
        "-keystore", store.getPath(), "-storepass", "secret").start().waitFor());
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(store)) {
      keys.load(in, "secret".toCharArray());
    }
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
    keyManagers.init(keys, "secret".toCharArray());
    TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX");
    // The same store serves as trust material, so the client accepts the server's self-signed
    // certificate.
    trustManagers.init(keys);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
    // Changes the JVM-wide default for HttpsURLConnection, and it stays in effect for later tests.
    HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());

    HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(context));
    String host = serve(server);
    try {
      press("Ok", host, "443");
      assertEquals(host + " Sukses Banget Gan\n", line(0));
    } finally {
      server.stop(0);
    }
  }

  @Test
  public void vibratesNoticeablyOnAliveOnlyWhenChosen() throws Exception {
    try (ServerSocket server = new ServerSocket(0)) {
      // Waiting for index 1 ensures two checks have run, both alive, with no vibration chosen.
      press("Ok", "localhost", "" + server.getLocalPort());
      line(1);
      assertEquals(0, vibration.get());
      press("Stop");
      ((ChoiceGroup) form.get(3)).setSelectedIndex(1, true);
      // With no values, the previous Host and Port stay; the choice at index 1 should give at
      // least 500 ms of vibration.
      press("Ok");
      line(1);
      assertTrue(vibration.get() >= 500);
    }
  }

  @Test
  public void stopEndsChecksAndShowsForm() throws Exception {
    try (ServerSocket server = new ServerSocket(0)) {
      press("Ok", "localhost", "" + server.getLocalPort());
      line(0);
      press("Stop");
      // Gives the running check time to finish before the form is inspected.
      Thread.sleep(1500);
      assertEquals(4, form.size());
      assertEquals("Host", form.get(0).getLabel());
    }
  }

  @Test
  public void exitEndsMidlet() throws Exception {
    press("Exit");
    // Polls up to 5 s until the emulator's current MIDlet is no longer this one.
    for (int t = 0; t < 100 && MIDletBridge.getCurrentMIDlet() == midlet; t++)
      Thread.sleep(50);
    assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
  }
}
