package plugin;

import java.util.HashMap;

/** The plugin apps made so far, by name. */
public final class PluginRegistry {
   public static final HashMap<String, PluginApp> instances = new HashMap<>();
}
