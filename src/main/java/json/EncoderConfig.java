/*
 * Groups, by exact class, the encoders JsonValueWriter uses. Object encoders write fields inside
 * braces the writer opens, value encoders write the whole value, and the fallback handles any
 * other class. ignoreNulls drops null fields.
 */
package json;

import java.io.IOException;
import java.util.Map;

/** The encoders of a JSON body by type: object encoders add fields, value encoders write one value. */
public final class EncoderConfig {
   public final Map<Class<?>, Encoder> objectEncoders;
   public final Map<Class<?>, Encoder> valueEncoders;
   public final Encoder fallbackEncoder;
   public final boolean ignoreNulls;

   public EncoderConfig(Map<Class<?>, Encoder> objectEncoders, Map<Class<?>, Encoder> valueEncoders,
         Encoder fallbackEncoder, boolean ignoreNulls) {
      this.objectEncoders = objectEncoders;
      this.valueEncoders = valueEncoders;
      this.fallbackEncoder = fallbackEncoder;
      this.ignoreNulls = ignoreNulls;
   }

   public interface Encoder {
      void encode(Object value, JsonValueWriter writer) throws IOException;
   }
}
