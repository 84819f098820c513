// Stand-in for Velocity's API: fired once the proxy has started.
package com.velocitypowered.api.event.proxy;

public class ProxyInitializeEvent {
}
