// Stand-in for the NeoForge loader (1.21.1): only what the mod and the example host call.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

public final class NeoForge {
    /** The game bus; the example host starts each game with a fresh one. */
    public static IEventBus EVENT_BUS = BusBuilder.builder().build();

    private NeoForge() {}
}
