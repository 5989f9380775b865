/*
 * Configures how batches are encoded and passes each one, with the fixed URL and API key, to a
 * MultiHandler for sending. The constructor builds the encoders once, so every send shares them.
 */
package cct;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import app.dispatch.HttpRequest;
import app.dispatch.MultiHandler;
import encoders.EncodeFailure;
import encoding.EncoderHolder;
import json.EncoderConfig;
import protocol.BatchedRequest;

/** Sends batches of events to the collection server as gzip JSON. */
public final class TransportBackend {
   public final URL url;
   public final String apiKey;
   public final int readTimeout;
   public final EncoderHolder encoder;

   public TransportBackend(URL url, String apiKey, int readTimeout) {
      this.url = url;
      this.apiKey = apiKey;
      this.readTimeout = readTimeout;
      Map<Class<?>, EncoderConfig.Encoder> objectEncoders = new HashMap<>();
      // A batch becomes an object whose single field logRequest holds its list of log requests.
      objectEncoders.put(BatchedRequest.class,
            (value, writer) -> writer.add("logRequest", ((BatchedRequest) value).logRequests));
      // There are no value encoders; any other type throws EncodeFailure naming its class, and
      // null fields are left out.
      encoder = new EncoderHolder(new EncoderConfig(objectEncoders, new HashMap<>(), (value, writer) -> {
         throw new EncodeFailure("No encoder for " + value.getClass().getName());
      }, true));
   }

   public SendResponse send(BatchedRequest batch) throws IOException {
      return new MultiHandler(0, this).send(new HttpRequest(url, apiKey, batch));
   }
}
