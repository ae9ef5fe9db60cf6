// Stand-in for the game host (1.21.1): only what the mod and the example host call.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/** A widget at a rectangle; hidden or inactive widgets take no clicks, render draws only visible ones. */
public abstract class AbstractWidget {
    private int x, y;
    protected int width, height;
    private Component message;
    private boolean focused;
    protected boolean isHovered;
    public boolean visible = true, active = true;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        if (!visible) return;
        isHovered = isMouseOver(mouseX, mouseY);
        renderWidget(g, mouseX, mouseY, partialTick);
    }

    protected abstract void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick);

    protected abstract void updateWidgetNarration(NarrationElementOutput output);

    /**
     * Adds nothing here; the game gives the narrator the widget's message and usage hint.
     */
    protected void defaultButtonNarrationText(NarrationElementOutput output) {}

    public boolean isMouseOver(double mx, double my) {
        return visible && mx >= x && my >= y && mx < x + width && my < y + height;
    }

    /** A left click inside an active, visible widget. */
    public boolean mouseClicked(double mx, double my, int button) {
        if (!active || button != 0 || !isMouseOver(mx, my)) return false;
        // The game also plays the button click sound here; this stub only calls onClick.
        onClick(mx, my);
        return true;
    }

    public void onClick(double mx, double my) {}

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) { return false; }

    public boolean charTyped(char c, int modifiers) { return false; }

    public boolean isHovered() { return isHovered; }
    public boolean isFocused() { return focused; }
    public void setFocused(boolean focused) { this.focused = focused; }
    public int getX() { return x; }
    public int getY() { return y; }
    public void setX(int x) { this.x = x; }
    public void setY(int y) { this.y = y; }
    public Component getMessage() { return message; }
    public void setMessage(Component message) { this.message = message; }
}
