/*
 * Declares the open-map key mapping, defaulting to comma and active only in game. It registers the
 * mapping when RegisterKeyMappingsEvent fires on the mod bus, and only on the client.
 */
package xin.kerong.citysim.client;

import com.mojang.blaze3d.platform.InputConstants;

import org.lwjgl.glfw.GLFW;

import net.minecraft.client.KeyMapping;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

/**
 * 地图按键的注册，通过注解自动订阅 MOD 总线的 RegisterKeyMappingsEvent。
 */
@EventBusSubscriber(modid = "citysim", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class KeyBindings {

    /** 默认键：逗号（GLFW 键码 44，控制里可改）。 */
    public static final KeyMapping OPEN_MAP = new KeyMapping(
        "key.citysim.open_map",
        KeyConflictContext.IN_GAME,
        InputConstants.Type.KEYSYM,
        GLFW.GLFW_KEY_COMMA,
        "key.categories.citysim"
    );

    private KeyBindings() {}

    @SubscribeEvent
    public static void onRegisterKeys(RegisterKeyMappingsEvent event) {
        // Other code reads this same static instance, so it reflects whatever key the player
        // assigns.
        event.register(OPEN_MAP);
    }
}
