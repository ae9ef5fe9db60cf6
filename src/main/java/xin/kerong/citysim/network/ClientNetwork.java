/*
 * Receives SyncPacket and ToastPacket on the client and hands each one to ClientCityData or
 * ClientToast.
 */
package xin.kerong.citysim.network;

import net.neoforged.neoforge.network.handling.IPayloadContext;

import xin.kerong.citysim.client.ClientCityData;
import xin.kerong.citysim.client.ClientToast;

/**
 * 客户端包处理入口，处理逻辑放到主线程执行。
 */
public final class ClientNetwork {

    private ClientNetwork() {}

    public static void handleSync(SyncPacket pkt, IPayloadContext ctx) {
        // Without enqueueWork the handler body would run on the network thread rather than the
        // thread that reads the client state.
        ctx.enqueueWork(() -> ClientCityData.apply(pkt));
    }

    public static void handleToast(ToastPacket pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> ClientToast.push(pkt.message(), pkt.kind()));
    }
}
