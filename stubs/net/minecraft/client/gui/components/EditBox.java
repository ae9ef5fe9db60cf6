// Stand-in for the game host (1.21.1): only what the mod and the example host call.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/** A one-line text box: typed characters go to the end, Backspace removes the last one. */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) value = value.substring(0, maxLength);
    }

    public void setHint(Component hint) { this.hint = hint; }

    public void setValue(String value) { this.value = value.length() > maxLength ? value.substring(0, maxLength) : value; }

    public String getValue() { return value; }

    @Override
    public boolean charTyped(char c, int modifiers) {
        if (!isFocused() || !active || !visible) return false;
        // Appends at the end, while the game inserts at the cursor and replaces any selection.
        if (value.length() < maxLength) value += c;
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Only Backspace is handled; the game's box also moves the cursor, deletes forward and
        // copies and pastes.
        if (!isFocused() || keyCode != 259) return false; // Backspace
        if (!value.isEmpty()) value = value.substring(0, value.length() - 1);
        return true;
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.fill(getX(), getY(), getX() + width, getY() + height, 0xFF000000);
        if (!value.isEmpty()) g.drawString(font, value, getX() + 4, getY() + (height - 8) / 2, 0xFFE0E0E0);
        else if (hint != null && !isFocused()) g.drawString(font, hint, getX() + 4, getY() + (height - 8) / 2, 0xFF707070);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {}
}
