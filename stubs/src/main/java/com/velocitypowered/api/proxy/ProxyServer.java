// Stand-in for Velocity's API: the plugin only holds the proxy.
package com.velocitypowered.api.proxy;

public interface ProxyServer {
}
