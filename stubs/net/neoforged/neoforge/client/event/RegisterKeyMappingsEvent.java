// Stand-in for the NeoForge loader (1.21.1): only what the mod and the example host call.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;

public class RegisterKeyMappingsEvent extends Event {
    public void register(KeyMapping mapping) { KeyMapping.REGISTERED.add(mapping); }
}
