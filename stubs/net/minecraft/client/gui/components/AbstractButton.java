// Stand-in for the game host (1.21.1): only what the mod and the example host call.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public abstract class AbstractButton extends AbstractWidget {
    public AbstractButton(int x, int y, int width, int height, Component message) { super(x, y, width, height, message); }

    public abstract void onPress();

    @Override
    public void onClick(double mx, double my) { onPress(); }
}
