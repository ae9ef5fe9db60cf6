/*
 * Shows a centered form for a new city's name, description and border color, and sends a
 * CreateCityPacket to the server when the player confirms. init, render and mouseClicked each work
 * out the same panel origin from the screen size, so the widgets, the drawn swatches and the click
 * hit-test line up only while those three formulas stay identical. A color comes either from
 * clicking a palette swatch, which also rewrites the hex box, or from the hex box text, which is
 * read only at submit. Both confirming and cancelling return to CitySettingsScreen.
 */
package xin.kerong.citysim.client.gui;

import org.lwjgl.glfw.GLFW;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

import xin.kerong.citysim.network.CreateCityPacket;

public class CreateCityScreen extends Screen {
    private EditBox nameBox;
    private EditBox descBox;
    private EditBox hexBox;
    private int chosenColor = GuiUtil.PALETTE[0];

    private GuiUtil.ThemedButton btnCreate;
    private GuiUtil.ThemedButton btnCancel;

    public CreateCityScreen() {
        super(Component.translatable("gui.citysim.create_city_title"));
    }

    @Override
    protected void init() {
        // The panel is 260 wide, centered, with its top at height/2 - 90 but never above 40; for a
        // screen height of 240, 120 - 90 = 30, so py becomes 40.
        int pw = 260;
        int px = width / 2 - pw / 2;
        int py = Math.max(40, height / 2 - 90);

        nameBox = new EditBox(font, px + 10, py + 34, pw - 20, 16, Component.translatable("gui.citysim.city_name"));
        nameBox.setMaxLength(16);
        nameBox.setHint(Component.translatable("gui.citysim.name_placeholder"));
        addRenderableWidget(nameBox);
        setInitialFocus(nameBox);

        descBox = new EditBox(font, px + 10, py + 62, pw - 20, 16, Component.translatable("gui.citysim.city_desc"));
        descBox.setMaxLength(64);
        descBox.setHint(Component.translatable("gui.citysim.desc_placeholder"));
        addRenderableWidget(descBox);

        hexBox = new EditBox(font, px + 10, py + 138, 66, 16, Component.literal("hex"));
        hexBox.setMaxLength(7);
        // The box starts as six uppercase RGB digits with alpha dropped, so the first palette
        // entry shows as "22D3EE".
        hexBox.setValue(GuiUtil.toHex(chosenColor));
        addRenderableWidget(hexBox);

        btnCreate = addRenderableWidget(new GuiUtil.ThemedButton(px + 10, py + 162, 116, 20,
                Component.translatable("gui.citysim.create_city"), b -> create()));
        // Only the create button gets its own backgrounds; the cancel button keeps the
        // ThemedButton defaults.
        btnCreate.normalBg = 0xE60E5A47;
        btnCreate.hoverBg = 0xE6157A55;
        btnCancel = addRenderableWidget(new GuiUtil.ThemedButton(px + 134, py + 162, 116, 20,
                Component.translatable("gui.citysim.cancel"), b -> back()));
    }

    private void create() {
        String name = nameBox.getValue().trim();
        // A name that is blank after trimming does nothing, and the screen stays open.
        if (name.isEmpty()) return;
        // The hex text is read only here; text that does not parse leaves the last clicked swatch
        // (or the default) as the color.
        Integer hex = GuiUtil.parseHexColor(hexBox.getValue());
        if (hex != null) chosenColor = hex;
        PacketDistributor.sendToServer(new CreateCityPacket(name, descBox.getValue().trim(), chosenColor));
        // The screen leaves right after sending and does not wait for any reply from the server.
        back();
    }

    private void back() {
        if (minecraft != null) minecraft.setScreen(new CitySettingsScreen());
    }

    @Override
    public boolean isPauseScreen() { return false; }

    /** 背景由本界面自绘；基类 render 画在最后，它的模糊压暗背景会盖住此前画好的一切。 */
    @Override public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {}

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // This full-screen translucent fill takes the place of the empty renderBackground
        // override.
        g.fill(0, 0, width, height, 0xB40B1220);

        int pw = 260;
        int px = width / 2 - pw / 2;
        int py = Math.max(40, height / 2 - 90);
        // Height 186 reaches just below the buttons, which sit at py + 162 and are 20 tall.
        GuiUtil.panel(g, px, py, pw, 186);

        g.drawCenteredString(font, Component.translatable("gui.citysim.create_city_title"), width / 2, py + 9, GuiUtil.ACCENT);

        g.drawString(font, Component.translatable("gui.citysim.city_name"), px + 10, py + 24, GuiUtil.TEXT_DIM);
        g.drawString(font, Component.translatable("gui.citysim.city_desc"), px + 10, py + 52, GuiUtil.TEXT_DIM);
        g.drawString(font, Component.translatable("gui.citysim.border_color"), px + 10, py + 84, GuiUtil.TEXT_DIM);

        // 调色板
        int cx0 = px + 10;
        // Swatches are 16px squares on a 20px pitch, 12 per row; index 5, for example, is drawn at
        // px + 110, py + 96.
        for (int i = 0; i < GuiUtil.PALETTE.length; i++) {
            int col = GuiUtil.PALETTE[i];
            int cx = cx0 + (i % 12) * 20;
            int cy = py + 96 + (i / 12) * 20;
            boolean hover = mouseX >= cx && mouseX < cx + 16 && mouseY >= cy && mouseY < cy + 16;
            // The highlight needs an exact match with a palette entry, so a typed custom color
            // outlines no swatch.
            boolean sel = chosenColor == col;
            g.fill(cx, cy, cx + 16, cy + 16, col);
            if (sel || hover) {
                // The selected swatch gets an opaque white 1px frame, and a hovered one gets a
                // half-transparent white frame.
                int bc = sel ? 0xFFFFFFFF : 0x88FFFFFF;
                g.fill(cx, cy, cx + 16, cy + 1, bc); g.fill(cx, cy + 15, cx + 16, cy + 16, bc);
                g.fill(cx, cy, cx + 1, cy + 16, bc); g.fill(cx + 15, cy, cx + 16, cy + 16, bc);
            }
        }
        g.drawString(font, Component.translatable("gui.citysim.color_hex_hint"), px + 82, py + 141, GuiUtil.TEXT_DIM);

        // Calling the base render last draws the edit boxes and buttons on top of the panel.
        super.render(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        int pw = 260;
        int px = width / 2 - pw / 2;
        int py = Math.max(40, height / 2 - 90);
        for (int i = 0; i < GuiUtil.PALETTE.length; i++) {
            int cx = px + 10 + (i % 12) * 20;
            int cy = py + 96 + (i / 12) * 20;
            // This uses the same grid as render; a hit consumes the click, so widgets never see
            // it, and any other click falls through to super.
            if (mx >= cx && mx < cx + 16 && my >= cy && my < cy + 16) {
                chosenColor = GuiUtil.PALETTE[i];
                hexBox.setValue(GuiUtil.toHex(chosenColor));
                return true;
            }
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Enter submits only while the name box has focus; in the other boxes it gets the default
        // handling.
        if (keyCode == GLFW.GLFW_KEY_ENTER && nameBox != null && nameBox.isFocused()) {
            create();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
}
