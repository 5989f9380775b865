/*
 * Writes a value tree to a Writer through Android's JsonWriter. write tries each kind of value in
 * a fixed order: null, numbers, booleans, text, collections as arrays and maps as objects. Only
 * then does it look up encoders by the exact runtime class, so a subclass does not match its
 * parent's encoder. Object encoders call add for each field while write holds the braces open, and
 * finish flushes what has been written.
 */
package json;

import android.util.JsonWriter;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Map;

/** Writes values as JSON: plain values, lists and maps as they are, other types through their encoders. */
public final class JsonValueWriter {
   public final Writer out;
   private final JsonWriter json;
   private final EncoderConfig config;

   public JsonValueWriter(Writer out, Map<Class<?>, EncoderConfig.Encoder> objectEncoders,
         Map<Class<?>, EncoderConfig.Encoder> valueEncoders, EncoderConfig.Encoder fallbackEncoder, boolean ignoreNulls) {
      this.out = out;
      this.json = new JsonWriter(out);
      this.config = new EncoderConfig(objectEncoders, valueEncoders, fallbackEncoder, ignoreNulls);
   }

   public JsonValueWriter write(Object value) throws IOException {
      if (value == null) {
         json.nullValue();
      } else if (value instanceof Number) {
         json.value((Number) value);
      } else if (value instanceof Boolean) {
         json.value((Boolean) value);
      } else if (value instanceof CharSequence) {
         json.value(value.toString());
      } else if (value instanceof Collection) {
         json.beginArray();
         for (Object item : (Collection<?>) value) {
            // List items go through write, not add, so null items stay as JSON null even when
            // nulls are ignored.
            write(item);
         }
         json.endArray();
      } else if (value instanceof Map) {
         json.beginObject();
         for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            // Keys go through String.valueOf, so a null key becomes the name "null", while a null
            // value is skipped when nulls are ignored.
            add(String.valueOf(entry.getKey()), entry.getValue());
         }
         json.endObject();
      } else if (config.objectEncoders.containsKey(value.getClass())) {
         json.beginObject();
         config.objectEncoders.get(value.getClass()).encode(value, this);
         json.endObject();
      } else if (config.valueEncoders.containsKey(value.getClass())) {
         config.valueEncoders.get(value.getClass()).encode(value, this);
      } else {
         config.fallbackEncoder.encode(value, this);
      }
      return this;
   }

   /** Writes one field of the object being encoded; a null is left out when nulls are ignored. */
   public JsonValueWriter add(String name, Object value) throws IOException {
      if (value == null && config.ignoreNulls) {
         return this;
      }
      json.name(name);
      return write(value);
   }

   public void finish() throws IOException {
      json.flush();
   }
}
