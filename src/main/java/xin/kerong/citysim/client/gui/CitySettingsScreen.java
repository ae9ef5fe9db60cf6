/*
 * Lets the player pick one of their own cities from a list and edit its name, description, border
 * colour and world-border flag, or dissolve it. The colour and border choices live in screen
 * fields that loadFromCity fills from ClientCityData, and relayout rebuilds every widget from the
 * current selection. Changes reach the server only through save (UpdateCityPacket) or a confirmed
 * dissolve (DissolveCityPacket). render and mouseClicked lay out list rows and palette swatches
 * with the same arithmetic, so the two must change together.
 */
package xin.kerong.citysim.client.gui;

import java.util.List;

import org.lwjgl.glfw.GLFW;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

import xin.kerong.citysim.client.ClientCityData;
import xin.kerong.citysim.network.DissolveCityPacket;
import xin.kerong.citysim.network.UpdateCityPacket;

/**
 * 城市管理界面：
 * - 左侧我的城市列表（点选切换）
 * - 右侧编辑面板（名称、描述、颜色、世界边界、保存、添加区域、解散）
 */
public class CitySettingsScreen extends Screen {
    private static final int TOP = 26;
    private static final int LIST_W = 168;

    /**
     * -1 means nothing is selected, in which case the editing widgets are hidden.
     */
    private int selectedId = -1;
    private EditBox nameBox;
    private EditBox descBox;
    private EditBox hexBox;
    /**
     * Pending choices that are sent only by save; loadFromCity resets them from the selected city.
     */
    private int chosenColor = GuiUtil.ACCENT;
    private boolean chosenWorldBorder = false;
    /**
     * Time in epoch milliseconds until which a second dissolve click confirms; 0 means not armed.
     */
    private long dissolveArmedUntil = 0L;

    /**
     * Set only when init picks or replaces the selection, so loadFromCity runs just then; a plain
     * resize re-enters init but keeps the pending colour and border choices.
     */
    private boolean dirtyInit = false;

    private GuiUtil.ThemedButton btnSave, btnAddLand, btnDissolve, btnWb, btnCreate, btnBack;

    public CitySettingsScreen() { super(Component.translatable("gui.citysim.city_settings")); }

    @Override
    protected void init() {
        // 列表里只显示我的城市；默认选中第一个
        List<ClientCityData.CityView> mine = ClientCityData.myCities();
        // On first open, the first owned city is selected.
        if (selectedId == -1 && !mine.isEmpty()) { selectedId = mine.get(0).id(); dirtyInit = true; }
        // 若当前选中已不存在 → 重新指定第一个我的
        if (selectedId != -1 && ClientCityData.CITIES.get(selectedId) == null) {
            selectedId = mine.isEmpty() ? -1 : mine.get(0).id();
            dirtyInit = true;
        }
        if (dirtyInit) { loadFromCity(); dirtyInit = false; }
        relayout();
    }

    private void relayout() {
        // Removes every widget first; the button and box fields are then pointed at fresh
        // instances.
        clearWidgets();
        int ex = LIST_W + 24;
        // Editor width is at least 200 px; on an 854 px wide screen it is 854 - 192 - 14 = 648.
        int ew = Math.max(200, width - ex - 14);
        // 左上：返回
        btnBack = add(new GuiUtil.ThemedButton(8, 5, 60, 17, Component.translatable("gui.citysim.back"),
                b -> { if (minecraft != null) minecraft.setScreen(new CityMapScreen()); }));
        btnCreate = add(new GuiUtil.ThemedButton(width - 74, 5, 66, 17,
                Component.translatable("gui.citysim.create_city"),
                b -> { if (minecraft != null) minecraft.setScreen(new CreateCityScreen()); }));

        ClientCityData.CityView city = selectedId >= 0 ? ClientCityData.CITIES.get(selectedId) : null;
        // Editing widgets are shown only when the selected city exists and the local player owns
        // it; Back and Create stay visible either way.
        boolean has = city != null && ClientCityData.isSelf(city.owner());
        int fy = TOP + 22;
        nameBox = new EditBox(font, ex + 60, fy, ew - 60, 16, Component.translatable("gui.citysim.city_name"));
        nameBox.setMaxLength(16);
        // Name and description are refilled from the city data on each relayout, while the hex box
        // shows the pending chosenColor.
        nameBox.setValue(has ? city.name() : "");
        nameBox.visible = has;
        addRenderableWidget(nameBox);

        descBox = new EditBox(font, ex + 60, fy + 26, ew - 60, 16, Component.translatable("gui.citysim.city_desc"));
        descBox.setMaxLength(64);
        descBox.setValue(has ? city.desc() : "");
        descBox.visible = has;
        addRenderableWidget(descBox);

        hexBox = new EditBox(font, ex + 60, fy + 52, 70, 16, Component.literal("hex"));
        hexBox.setMaxLength(7);
        hexBox.setValue(GuiUtil.toHex(chosenColor));
        hexBox.visible = has;
        addRenderableWidget(hexBox);

        // Only flips the local flag and refreshes the label; the server learns of it on save.
        btnWb = add(new GuiUtil.ThemedButton(ex + 60, fy + 76, 110, 17, Component.literal(""),
                b -> { chosenWorldBorder = !chosenWorldBorder; b.setMessage(wbText()); }));
        btnWb.setMessage(wbText());
        btnWb.visible = has;
        btnSave = add(new GuiUtil.ThemedButton(ex, fy + 102, 72, 18,
                Component.translatable("gui.citysim.save"), b -> save()));
        btnSave.normalBg = 0xE60E5A47; btnSave.hoverBg = 0xE6157A55;
        btnSave.visible = has;
        btnAddLand = add(new GuiUtil.ThemedButton(ex + 80, fy + 102, 84, 18,
                Component.translatable("gui.citysim.add_land"),
                b -> { if (minecraft != null && selectedId >= 0) minecraft.setScreen(new CityMapScreen(selectedId)); }));
        btnAddLand.visible = has;
        btnDissolve = add(new GuiUtil.ThemedButton(ex + 172, fy + 102, 92, 18,
                Component.translatable("gui.citysim.dissolve"), b -> dissolve()));
        btnDissolve.normalBorder = GuiUtil.BAD; btnDissolve.hoverBorder = GuiUtil.BAD;
        btnDissolve.visible = has;
    }

    private <T extends AbstractWidget> T add(T w) {
        return addRenderableWidget(w);
    }
    private Component wbText() {
        return Component.translatable("gui.citysim.world_border").append(": ")
                .append(Component.translatable(chosenWorldBorder ? "gui.citysim.on" : "gui.citysim.off"));
    }

    private void loadFromCity() {
        ClientCityData.CityView city = selectedId >= 0 ? ClientCityData.CITIES.get(selectedId) : null;
        if (city != null) { chosenColor = city.color(); chosenWorldBorder = city.worldBorder(); }
    }

    private void selectCity(int id) {
        selectedId = id;
        loadFromCity(); dissolveArmedUntil = 0L; relayout();
    }
    private void save() {
        ClientCityData.CityView city = selectedId >= 0 ? ClientCityData.CITIES.get(selectedId) : null;
        if (city == null) return;
        // Text that does not parse yields null, and the palette choice is kept.
        Integer hex = GuiUtil.parseHexColor(hexBox.getValue());
        if (hex != null) chosenColor = hex;
        // Name and description are trimmed before sending; the screen then returns to the map
        // without waiting for a server reply.
        PacketDistributor.sendToServer(new UpdateCityPacket(city.id(),
                nameBox.getValue().trim(), descBox.getValue().trim(), chosenColor, chosenWorldBorder));
        if (minecraft != null) minecraft.setScreen(new CityMapScreen());
    }
    private void dissolve() {
        // A first click arms the button for 3000 ms: armed at t, a click at t + 2000 sends
        // DissolveCityPacket and clears the selection so relayout hides the editors, while a click
        // at t + 3500 only re-arms it.
        if (System.currentTimeMillis() < dissolveArmedUntil) {
            if (selectedId >= 0) PacketDistributor.sendToServer(new DissolveCityPacket(selectedId));
            selectedId = -1; dissolveArmedUntil = 0L; relayout();
        } else dissolveArmedUntil = System.currentTimeMillis() + 3000L;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // An opaque full-screen fill stands in for the base background, which is turned off below.
        g.fill(0, 0, width, height, GuiUtil.BG_DEEP);
        GuiUtil.bar(g, 0, 0, width, 20);
        g.drawString(font, Component.translatable("gui.citysim.city_settings"), 76, 8, GuiUtil.ACCENT);

        // 左侧：城市列表（只显示我的城市）
        int lx = 8, ly = TOP, lw = LIST_W, lh = height - TOP - 8;
        GuiUtil.panel(g, lx, ly, lw, lh);
        g.drawString(font, Component.translatable("gui.citysim.my_cities"), lx + 8, ly + 6, GuiUtil.ACCENT);
        List<ClientCityData.CityView> mine = ClientCityData.myCities();
        int rowY = ly + 24;
        for (ClientCityData.CityView c : mine) {
            boolean sel = c.id() == selectedId;
            // Rows are 22 px tall from ly + 24; the bottom edge is exclusive so two neighbouring
            // rows never highlight together.
            boolean hover = mouseX >= lx + 4 && mouseX <= lx + lw - 4 && mouseY >= rowY && mouseY < rowY + 22;
            if (sel || hover) {
                g.fill(lx + 4, rowY, lx + lw - 4, rowY + 22, sel ? 0x4422D3EE : 0x22FFFFFF);
            }
            g.fill(lx + 10, rowY + 7, lx + 18, rowY + 15, c.color());
            g.drawString(font, c.name(), lx + 24, rowY + 7, sel ? 0xFFFFFFFF : GuiUtil.TEXT);
            rowY += 22;
        }
        if (mine.isEmpty()) {
            g.drawString(font, Component.translatable("gui.citysim.no_city_hint"), lx + 10, rowY + 2, GuiUtil.TEXT_DIM);
        }

        // 右：编辑面板
        int ex = LIST_W + 24;
        int ew = Math.max(200, width - ex - 14);
        int eh = height - TOP - 8;
        GuiUtil.panel(g, ex, TOP, ew, eh);
        ClientCityData.CityView city = selectedId >= 0 ? ClientCityData.CITIES.get(selectedId) : null;
        if (city != null && ClientCityData.isSelf(city.owner())) {
            int fy = TOP + 22;
            g.drawString(font, Component.translatable("gui.citysim.city_name"), ex + 10, fy + 4, GuiUtil.TEXT_DIM);
            g.drawString(font, Component.translatable("gui.citysim.city_desc"), ex + 10, fy + 30, GuiUtil.TEXT_DIM);
            g.drawString(font, Component.translatable("gui.citysim.border_color"), ex + 10, fy + 56, GuiUtil.TEXT_DIM);
            // 调色板
            int px = ex + 140, py = fy + 52;
            for (int i = 0; i < GuiUtil.PALETTE.length; i++) {
                int col = GuiUtil.PALETTE[i];
                // Twelve swatches per row at a 20 px pitch: i = 13 gives column 1, row 1, i.e. (px
                // + 20, py + 20). mouseClicked repeats this formula.
                int cx = px + (i % 12) * 20, cy = py + (i / 12) * 20;
                boolean hover = mouseX >= cx && mouseX < cx + 16 && mouseY >= cy && mouseY < cy + 16;
                boolean sel = chosenColor == col;
                g.fill(cx, cy, cx + 16, cy + 16, col);
                if (sel || hover) {
                    int bc = sel ? 0xFFFFFFFF : 0x88FFFFFF;
                    g.fill(cx, cy, cx + 16, cy + 1, bc);
                    g.fill(cx, cy + 15, cx + 16, cy + 16, bc);
                    g.fill(cx, cy, cx + 1, cy + 16, bc);
                    g.fill(cx + 15, cy, cx + 16, cy + 16, bc);
                }
            }
            // 区块数与居民数
            g.drawString(font, Component.translatable("gui.citysim.chunks_count").getString() + ": "
                    + ClientCityData.cityChunkCount(city.id()) + "    "
                    + Component.translatable("gui.citysim.residents_count").getString() + ": " + city.residents(),
                    ex + 10, fy + 128, GuiUtil.TEXT_DIM);
            // 解散按钮二次确认提示
            if (System.currentTimeMillis() < dissolveArmedUntil) {
                // Checked on every frame, so once the 3 s window passes, the button goes back to
                // its normal label and colours without any event.
                btnDissolve.setMessage(Component.translatable("gui.citysim.dissolve_confirm"));
                btnDissolve.textColor = 0xFFFFFFFF;
                btnDissolve.normalBg = 0xE67A1F2D;
            } else {
                btnDissolve.setMessage(Component.translatable("gui.citysim.dissolve"));
                btnDissolve.textColor = GuiUtil.BAD;
                btnDissolve.normalBg = 0xE61E293B;
            }
            // The base render draws the widgets after the custom panels, so they appear on top.
            super.render(g, mouseX, mouseY, partialTick);
            return;
        }
        g.drawCenteredString(font, Component.translatable("gui.citysim.select_city_hint"),
                ex + ew / 2, TOP + eh / 2 - 4, GuiUtil.TEXT_DIM);
        super.render(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // 列表命中
        int lx = 8, ly = TOP;
        // The hit region covers the rows of owned cities; for example my = ly + 74 gives idx (74 -
        // 24) / 22 = 2, the third city.
        if (mx >= lx && mx <= lx + LIST_W && my >= ly + 20
                && my < ly + 20 + ClientCityData.myCities().size() * 22 + 4) {
            int idx = ((int) my - (ly + 24)) / 22;
            List<ClientCityData.CityView> mine = ClientCityData.myCities();
            // A list hit consumes the click and rebuilds the widgets through selectCity.
            if (idx >= 0 && idx < mine.size()) { selectCity(mine.get(idx).id()); return true; }
        }
        // 颜色调色板命中
        ClientCityData.CityView city = selectedId >= 0 ? ClientCityData.CITIES.get(selectedId) : null;
        if (city != null) {
            int ex = LIST_W + 24;
            int fy = TOP + 22;
            int px = ex + 140, py = fy + 52;
            for (int i = 0; i < GuiUtil.PALETTE.length; i++) {
                int cx = px + (i % 12) * 20, cy = py + (i / 12) * 20;
                if (mx >= cx && mx < cx + 16 && my >= cy && my < cy + 16) {
                    chosenColor = GuiUtil.PALETTE[i];
                    // The hex box is updated too, because save parses the hex text and would
                    // otherwise replace the palette pick with the old value.
                    hexBox.setValue(GuiUtil.toHex(chosenColor));
                    break;
                }
            }
        }
        // Palette hits do not consume the click, so the widgets still receive it through the base
        // handler.
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Escape returns to the city map instead of closing the screen.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) { if (minecraft != null) minecraft.setScreen(new CityMapScreen()); return true; }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Returning false keeps the game running while this screen is open.
     */
    @Override public boolean isPauseScreen() { return false; }

    /** 背景由本界面自绘；基类 render 画在最后，它的模糊压暗背景会盖住此前画好的一切。 */
    @Override public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {}
}
