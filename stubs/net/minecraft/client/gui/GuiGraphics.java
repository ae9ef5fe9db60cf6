// Stand-in for the game host (1.21.1): only what the mod and the example host call.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

/** Records every string drawn with its position; fills, blits, scissors and poses are plain. */
public class GuiGraphics {
    public record Text(int x, int y, String text) {}

    /**
     * Only this stub keeps drawn strings, so callers can read them back.
     */
    public final List<Text> texts = new ArrayList<>();
    private final PoseStack pose = new PoseStack();
    private final int width, height;

    public GuiGraphics(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int guiWidth() { return width; }
    public int guiHeight() { return height; }
    public PoseStack pose() { return pose; }

    /**
     * Draws nothing in this stub, unlike the game, which fills the rectangle with the color; blit
     * and scissor calls below are dropped too.
     */
    public void fill(int x1, int y1, int x2, int y2, int color) {}

    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
                     int uWidth, int vHeight, int textureWidth, int textureHeight) {}

    public void enableScissor(int x1, int y1, int x2, int y2) {}
    public void disableScissor() {}

    public int drawString(Font font, String text, int x, int y, int color) {
        texts.add(new Text(x, y, text));
        return x + font.width(text);
    }

    public int drawString(Font font, Component text, int x, int y, int color) { return drawString(font, text.getString(), x, y, color); }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) { return drawString(font, text.text(), x, y, color); }

    public void drawCenteredString(Font font, String text, int x, int y, int color) { drawString(font, text, x - font.width(text) / 2, y, color); }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) { drawCenteredString(font, text.getString(), x, y, color); }

    public void renderTooltip(Font font, Component text, int mouseX, int mouseY) { drawString(font, text, mouseX + 12, mouseY - 12, -1); }
}
