/*
 * Binds each payload type to its codec and handler when the mod event bus fires the registration
 * event. Two payloads go server to client and nine go client to server. A payload type that is not
 * registered here cannot be sent or received.
 */
package xin.kerong.citysim.network;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** 注册所有 CustomPayload，协议版本号为 "3"。 */
@EventBusSubscriber(modid = "citysim", bus = EventBusSubscriber.Bus.MOD)
public final class ModNetwork {

    private ModNetwork() {}

    @SubscribeEvent
    public static void onRegisterPayloads(RegisterPayloadHandlersEvent event) {
        // Client and server must register with the same version string, or the channel negotiation
        // fails. Raise the version whenever any codec's wire layout changes, so that old and new
        // builds do not misread each other's bytes.
        PayloadRegistrar registrar = event.registrar("3");
        registrar.playToClient(SyncPacket.TYPE, SyncPacket.STREAM_CODEC, ClientNetwork::handleSync);
        registrar.playToClient(ToastPacket.TYPE, ToastPacket.STREAM_CODEC, ClientNetwork::handleToast);

        // Each playToServer handler must accept the packet and an IPayloadContext. The method
        // references below fail to compile if a ServerHandlers signature drifts from that shape.
        registrar.playToServer(BuyLandPacket.TYPE, BuyLandPacket.STREAM_CODEC, ServerHandlers::handleBuyLand);
        registrar.playToServer(AssignCityPacket.TYPE, AssignCityPacket.STREAM_CODEC, ServerHandlers::handleAssignCity);
        registrar.playToServer(AddLandPacket.TYPE, AddLandPacket.STREAM_CODEC, ServerHandlers::handleAddLand);
        registrar.playToServer(CreateCityPacket.TYPE, CreateCityPacket.STREAM_CODEC, ServerHandlers::handleCreateCity);
        registrar.playToServer(UpdateCityPacket.TYPE, UpdateCityPacket.STREAM_CODEC, ServerHandlers::handleUpdateCity);
        registrar.playToServer(DissolveCityPacket.TYPE, DissolveCityPacket.STREAM_CODEC, ServerHandlers::handleDissolveCity);
        registrar.playToServer(CreateBuildingPacket.TYPE, CreateBuildingPacket.STREAM_CODEC, ServerHandlers::handleCreateBuilding);
        registrar.playToServer(CreateRoadPacket.TYPE, CreateRoadPacket.STREAM_CODEC, ServerHandlers::handleCreateRoad);
        registrar.playToServer(GuideSeenPacket.TYPE, GuideSeenPacket.STREAM_CODEC, ServerHandlers::handleGuideSeen);
    }
}
