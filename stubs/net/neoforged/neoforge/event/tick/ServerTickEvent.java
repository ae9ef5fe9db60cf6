// Stand-in for the NeoForge loader (1.21.1): only what the mod and the example host call.
package net.neoforged.neoforge.event.tick;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.Event;

public abstract class ServerTickEvent extends Event {
    private final MinecraftServer server;

    protected ServerTickEvent(MinecraftServer server) { this.server = server; }

    public MinecraftServer getServer() { return server; }

    /** Posted after the server has ticked its levels. */
    public static class Post extends ServerTickEvent {
        public Post(MinecraftServer server) { super(server); }
    }
}
