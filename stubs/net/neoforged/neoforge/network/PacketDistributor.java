// Stand-in for the NeoForge loader (1.21.1): only what the mod and the example host call.
package net.neoforged.neoforge.network;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Executor;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Sends payloads between the local client and the integrated server: each is encoded with its
 * registered codec, queued, and on delivery decoded and handed to the other side's handler.
 */
public final class PacketDistributor {
    private record Sent(ResourceLocation id, ByteBuf data) {}

    private static final Queue<Sent> TO_SERVER = new ArrayDeque<>(), TO_CLIENT = new ArrayDeque<>();

    private PacketDistributor() {}

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        TO_SERVER.add(encode(PayloadRegistrar.TO_SERVER, payload));
        for (CustomPacketPayload p : payloads) TO_SERVER.add(encode(PayloadRegistrar.TO_SERVER, p));
    }

    /** Only the local player is connected; payloads for anyone else are dropped. */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Player local = Minecraft.getInstance().player;
        if (local == null || !local.getUUID().equals(player.getUUID())) return;
        TO_CLIENT.add(encode(PayloadRegistrar.TO_CLIENT, payload));
        for (CustomPacketPayload p : payloads) TO_CLIENT.add(encode(PayloadRegistrar.TO_CLIENT, p));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Sent encode(Map<ResourceLocation, PayloadRegistrar.Registration<?>> registry, CustomPacketPayload payload) {
        PayloadRegistrar.Registration<?> r = registry.get(payload.type().id());
        if (r == null) throw new IllegalStateException("no payload registered for this direction: " + payload.type().id());
        ByteBuf data = Unpooled.buffer();
        ((StreamCodec) r.codec()).encode(new RegistryFriendlyByteBuf(data), payload);
        return new Sent(payload.type().id(), data);
    }

    /** Hands every queued payload of one direction to its handler on the receiving side. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void deliver(boolean toServer) {
        Minecraft mc = Minecraft.getInstance();
        MinecraftServer server = mc.getSingleplayerServer();
        Queue<Sent> queue = toServer ? TO_SERVER : TO_CLIENT;
        while (!queue.isEmpty()) {
            Sent sent = queue.poll();
            PayloadRegistrar.Registration<?> r = (toServer ? PayloadRegistrar.TO_SERVER : PayloadRegistrar.TO_CLIENT).get(sent.id());
            Object payload = r.codec().decode(new RegistryFriendlyByteBuf(sent.data()));
            Player player = toServer ? server.getPlayerList().getPlayer(mc.player.getUUID()) : mc.player;
            Executor mainLoop = toServer ? server::execute : mc::execute;
            ((IPayloadHandler) r.handler()).handle(payload, new IPayloadContext() {
                @Override public Player player() { return player; }
                @Override public void enqueueWork(Runnable task) { mainLoop.execute(task); }
            });
        }
    }
}
