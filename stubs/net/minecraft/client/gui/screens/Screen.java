// Stand-in for the game host (1.21.1): only what the mod and the example host call.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

/**
 * A screen: init on open and on resize, widgets added and cleared, clicks go to the first widget that
 * takes them and focus moves there, keys and characters go to the focused widget, Escape closes.
 */
public abstract class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width, height;
    private final List<AbstractWidget> widgets = new ArrayList<>();
    private AbstractWidget focused;

    protected Screen(Component title) { this.title = title; }

    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        clearWidgets();
        init();
    }

    protected void init() {}

    public void resize(Minecraft minecraft, int width, int height) { init(minecraft, width, height); }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        widgets.add(widget);
        return widget;
    }

    protected void clearWidgets() {
        widgets.clear();
        focused = null;
    }

    protected void setInitialFocus(AbstractWidget widget) { setFocused(widget); }

    public void setFocused(AbstractWidget widget) {
        if (focused != null) focused.setFocused(false);
        focused = widget;
        if (widget != null) widget.setFocused(true);
    }

    /** The game's blur and dim behind a screen; drawing is dropped here. */
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {}

    /** Draws the background first, as the game does, then the widgets. */
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderBackground(g, mouseX, mouseY, partialTick);
        for (AbstractWidget w : List.copyOf(widgets)) w.render(g, mouseX, mouseY, partialTick);
    }

    public boolean mouseClicked(double mx, double my, int button) {
        for (AbstractWidget w : List.copyOf(widgets)) {
            if (w.mouseClicked(mx, my, button)) {
                if (widgets.contains(w)) setFocused(w);
                return true;
            }
        }
        return false;
    }

    public boolean mouseReleased(double mx, double my, int button) { return false; }

    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) { return false; }

    public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) { return false; }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256 && shouldCloseOnEsc()) { // Escape
            onClose();
            return true;
        }
        return focused != null && focused.keyPressed(keyCode, scanCode, modifiers);
    }

    public boolean charTyped(char c, int modifiers) { return focused != null && focused.charTyped(c, modifiers); }

    public boolean shouldCloseOnEsc() { return true; }

    public void onClose() { minecraft.setScreen(null); }

    public void removed() {}

    public void tick() {}

    public boolean isPauseScreen() { return true; }
}
