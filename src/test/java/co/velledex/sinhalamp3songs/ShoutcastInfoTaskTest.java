/*
 * Runs ShoutcastInfoTask against three kinds of server and checks which Answer callback it
 * reaches. The stub server's live stream, with two listeners open, gives a StreamStatus. A plain
 * web server gives its page with ERROR_NOT_SHOUTCAST or ERROR_HTTP. A port with nothing on it
 * gives ERROR_CONNECTION. fetch() waits for the task and then idles the main looper, where an
 * AsyncTask delivers its result; ShoutcastradioTest reuses listen().
 */
package co.velledex.sinhalamp3songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ShoutcastInfoTaskTest {

  /** Records the task's answer. */
  static class Answer implements PlaybackCallbacks.ResultListener {
    StreamStatus info;
    String html;
    /**
     * An Integer rather than an int, so that null shows onError never ran.
     */
    Integer code;

    @Override
    public void onResult(StreamStatus trackInfo) {
      info = trackInfo;
    }

    @Override
    public void onError(String html, int code) {
      this.html = html;
      this.code = code;
    }
  }

  static Answer fetch(String uri) throws Exception {
    Answer answer = new Answer();
    // get waits up to 30 seconds for the background part; the callback arrives afterwards, on the
    // main looper.
    new ShoutcastInfoTask(answer).execute(uri).get(30, TimeUnit.SECONDS);
    shadowOf(Looper.getMainLooper()).idle();
    return answer;
  }

  static int freePort() throws Exception {
    // Port 0 lets the system pick a free port. The socket closes before the number is returned, so
    // nothing listens on that port until a server takes it.
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  /** Opens a connection to the live stream and waits until its audio flows, when it counts. */
  static Socket listen(int port) throws Exception {
    Socket listener = new Socket("localhost", port);
    listener.getOutputStream().write("GET /live HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
    InputStream in = listener.getInputStream();
    String head = "";
    while (!head.endsWith("\r\n\r\n")) head += (char) in.read();
    // Then blocks until the first byte of audio arrives, so the server has counted this listener
    // before the task queries it.
    in.read();
    return listener;
  }

  @Test
  public void liveStreamStatusCountsTheOpenConnections() throws Exception {
    int port = freePort();
    StubServer server = new StubServer(new File("stubs/media"), port);
    server.start();
    try (Socket one = listen(port); Socket two = listen(port)) {
      Answer answer = fetch("http://localhost:" + port + "/live");

      assertEquals(1, answer.info.online);
      // Both sockets come from localhost, so two current listeners count as one unique listener,
      // and the peak is two.
      assertEquals(2, answer.info.currentListeners);
      assertEquals(1, answer.info.uniqueListeners);
      assertEquals(2, answer.info.peakListeners);
      assertEquals(32, answer.info.maxListeners);
      assertEquals(128, answer.info.bitrate);
      assertTrue(answer.info.getStreamTitle(), Arrays.asList("Kamala - Live Song Two", "Nimal - Live Song One")
          .contains(answer.info.getStreamTitle()));
    } finally {
      server.stop();
    }
  }

  @Test
  public void pagesThatAreNotAStatusAnswerTheirHtmlAndCode() throws Exception {
    final String page = "<html><body><h1>Welcome, friends</h1></body></html>";
    // An array so the handler, which can only capture final locals, sees the status change to 404
    // below.
    final int[] status = {200};
    // Binding to port 0 takes an ephemeral port; getAddress later reports which one was chosen.
    HttpServer web = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    web.createContext("/", new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws java.io.IOException {
        byte[] body = page.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status[0], body.length);
        try (OutputStream out = exchange.getResponseBody()) {
          out.write(body);
        }
      }
    });
    web.start();
    try {
      String uri = "http://localhost:" + web.getAddress().getPort() + "/stream";
      Answer plain = fetch(uri);
      assertNull(plain.info);
      assertEquals(page, plain.html);
      // A 200 page that is not a status page still reaches onError, along with its HTML.
      assertEquals(ShoutcastInfoTask.ERROR_NOT_SHOUTCAST, (int) plain.code);

      status[0] = 404;
      Answer missing = fetch(uri);
      assertEquals(page, missing.html);
      assertEquals(ShoutcastInfoTask.ERROR_HTTP, (int) missing.code);
    } finally {
      web.stop(0);
    }
  }

  @Test
  public void closedPortAnswersAConnectionError() throws Exception {
    // Nothing listens on a fresh free port, so the task gets neither a page nor any HTML.
    Answer answer = fetch("http://localhost:" + freePort() + "/live");
    assertNull(answer.info);
    assertNull(answer.html);
    assertEquals(ShoutcastInfoTask.ERROR_CONNECTION, (int) answer.code);
  }
}
