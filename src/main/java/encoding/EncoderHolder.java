/*
 * Wraps one EncoderConfig so the same encoders travel together.
 */
package encoding;

import json.EncoderConfig;

/** Holds the encoders a body is written with. */
public final class EncoderHolder {
   public final EncoderConfig config;

   public EncoderHolder(EncoderConfig config) {
      this.config = config;
   }
}
