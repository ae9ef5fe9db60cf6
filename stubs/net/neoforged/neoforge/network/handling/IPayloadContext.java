// Stand-in for the NeoForge loader (1.21.1): only what the mod and the example host call.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** The sender on the server side, the local player on the client side. */
    Player player();

    /** Runs the task on this side's main loop. */
    void enqueueWork(Runnable task);
}
