/*
 * Checks TransportBackend against an in-process JDK HttpServer on a free loopback port. The server
 * records the gzip-decoded request body and the API key header, then answers with a gzip body, a
 * fixed Location header and whatever status is in code. Tests set code or answer before calling
 * send, then read received, apiKey and the returned SendResponse.
 */
package app.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cct.SendResponse;
import cct.TransportBackend;
import protocol.BatchedRequest;

/** Plays the collection server on the loopback address. */
@RunWith(RobolectricTestRunner.class)
public class TransportTest {
   /**
    * JUnit builds a new instance per test, so every test gets its own server, which stop shuts
    * down.
    */
   private final HttpServer server;
   private int code = 200;
   private String answer = "{\"nextRequestWaitMillis\":\"5000\"}";
   private String received;
   private String apiKey;

   public TransportTest() throws Exception {
      // Port 0 lets the system pick a free port, which send reads back.
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/", exchange -> {
         received = new String(new GZIPInputStream(exchange.getRequestBody()).readAllBytes(), StandardCharsets.UTF_8);
         apiKey = exchange.getRequestHeaders().getFirst("X-Goog-Api-Key");
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         try (OutputStream zip = new GZIPOutputStream(bytes)) {
            zip.write(answer.getBytes(StandardCharsets.UTF_8));
         }
         exchange.getResponseHeaders().add("Content-Encoding", "gzip");
         // The Location header is sent on every response, so redirect staying null at 200 shows it
         // is read only for a redirect code.
         exchange.getResponseHeaders().add("Location", "http://127.0.0.1/elsewhere");
         exchange.sendResponseHeaders(code, bytes.size());
         exchange.getResponseBody().write(bytes.toByteArray());
         exchange.close();
      });
      server.start();
   }

   @After
   public void stop() {
      server.stop(0);
   }

   private SendResponse send(Object... items) throws Exception {
      URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/log");
      return new TransportBackend(url, "key", 5000).send(new BatchedRequest(Arrays.asList(items)));
   }

   @Test
   public void postsTheBatchAsGzipJson() throws Exception {
      Map<String, Object> event = new LinkedHashMap<>();
      event.put("source", "a");
      // The null entry is left out of the posted JSON, as the expected logRequest shows, and
      // LinkedHashMap keeps source first.
      event.put("skipped", null);
      SendResponse response = send(event, 2);
      assertEquals("{\"logRequest\":[{\"source\":\"a\"},2]}", new JSONObject(received).toString());
      // waitMillis of 5000 matches the answer's string field nextRequestWaitMillis.
      assertEquals("key 200 5000", apiKey + " " + response.code + " " + response.waitMillis);
      assertNull(response.redirect);
   }

   @Test
   public void answersRedirectsOtherCodesAndFailures() throws Exception {
      code = 302;
      assertEquals("http://127.0.0.1/elsewhere", send(1).redirect.toString());
      code = 503;
      SendResponse response = send(1);
      // Under 503, the same answer body gives waitMillis 0 and no redirect.
      assertEquals("503 null 0", response.code + " " + response.redirect + " " + response.waitMillis);
      // received is cleared so that null afterwards proves an item that cannot be serialized sends
      // no request and answers 400.
      received = null;
      assertEquals(400, send(new Object()).code);
      assertNull(received);
      // With the server stopped the connection fails, and send reports this as code 500.
      server.stop(0);
      assertEquals(500, send(1).code);
   }
}
