// Stand-in for Velocity's API (no registry we reach serves it): @Plugin.
package com.velocitypowered.api.plugin;

public @interface Plugin {
    String id();
    String name();
    String version();
}
