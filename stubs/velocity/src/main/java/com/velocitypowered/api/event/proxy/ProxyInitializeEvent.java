// Stand-in for the Velocity API's event at proxy start.
package com.velocitypowered.api.event.proxy;

public final class ProxyInitializeEvent {
}
