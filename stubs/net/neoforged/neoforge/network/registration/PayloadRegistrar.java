// Stand-in for the NeoForge loader (1.21.1): only what the mod and the example host call.
package net.neoforged.neoforge.network.registration;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/** Records each payload's codec and handler by direction. */
public class PayloadRegistrar {
    public record Registration<T extends CustomPacketPayload>(String version,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {}

    public static final Map<ResourceLocation, Registration<?>> TO_CLIENT = new HashMap<>(), TO_SERVER = new HashMap<>();
    /**
     * Only stored here; NeoForge also checks each payload's version against the connected side's
     * during network negotiation.
     */
    private final String version;

    public PayloadRegistrar(String version) { this.version = version; }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(TO_CLIENT, type, new Registration<>(version, codec, handler));
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(TO_SERVER, type, new Registration<>(version, codec, handler));
    }

    private PayloadRegistrar add(Map<ResourceLocation, Registration<?>> map, CustomPacketPayload.Type<?> type, Registration<?> r) {
        if (map.putIfAbsent(type.id(), r) != null) throw new IllegalStateException("payload registered twice: " + type.id());
        return this;
    }
}
