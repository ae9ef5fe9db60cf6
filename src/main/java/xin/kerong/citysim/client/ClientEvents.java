package xin.kerong.citysim.client;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import xin.kerong.citysim.client.gui.CityMapScreen;
import xin.kerong.citysim.client.world.BlueprintRenderer;
import xin.kerong.citysim.client.world.WorldBorderRenderer;

/**
 * 客户端游戏总线事件：地图按键、本机玩家 id、屏幕提示、世界内线框。
 */
@EventBusSubscriber(modid = "citysim", value = Dist.CLIENT)
public final class ClientEvents {

    private ClientEvents() {}

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) ClientCityData.selfId = mc.player.getUUID();
        // Presses only count while no screen is open; the map closes itself on the same key.
        while (KeyBindings.OPEN_MAP.consumeClick()) {
            if (mc.screen == null && mc.player != null) mc.setScreen(new CityMapScreen());
        }
        ClientToast.tick();
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        ClientToast.render(event.getGuiGraphics());
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // One stage per frame, after translucent blocks so the lines stay visible over water.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        WorldBorderRenderer.render(event);
        BlueprintRenderer.render(event);
    }
}
