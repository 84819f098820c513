// Stand-in for Velocity's API: a player, and what it was disconnected with, if anything.
package com.velocitypowered.api.proxy;

import java.util.UUID;

import net.kyori.adventure.text.Component;

public class Player {
    private final UUID uniqueId;
    public Component disconnectReason;

    public Player(UUID uniqueId) {
        this.uniqueId = uniqueId;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public void disconnect(Component reason) {
        disconnectReason = reason;
    }
}
