// Stand-in for the Velocity API's event at proxy shutdown.
package com.velocitypowered.api.event.proxy;

public final class ProxyShutdownEvent {
}
