// Stand-in for the game host (1.21.1): only what the mod and the example host call.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;

import net.neoforged.neoforge.client.settings.KeyConflictContext;

/** A key binding; presses the host delivers while no screen is open are counted until consumed. */
public class KeyMapping {
    public static final List<KeyMapping> REGISTERED = new ArrayList<>();

    private final int key;
    private int clickCount;

    public KeyMapping(String name, KeyConflictContext context, InputConstants.Type type, int keyCode, String category) {
        this.key = keyCode;
    }

    /** A press of this key code reaches every registered mapping bound to it. */
    public static void click(int keyCode) {
        for (KeyMapping m : REGISTERED) if (m.key == keyCode) m.clickCount++;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean matches(int keyCode, int scanCode) { return keyCode == key; }
}
