/*
 * Pushes city data to a player through ServerHandlers.sync on login and again on every dimension
 * change, so the client view is refreshed at both points.
 */
package xin.kerong.citysim.event;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import xin.kerong.citysim.network.ServerHandlers;

@EventBusSubscriber(modid = "citysim")
public final class ServerEvents {

    private ServerEvents() {}

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // The event's entity is typed as a general player, and sync needs a ServerPlayer, so any
        // other kind is skipped.
        if (event.getEntity() instanceof ServerPlayer player) {
            ServerHandlers.sync(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            ServerHandlers.sync(player);
        }
    }
}
