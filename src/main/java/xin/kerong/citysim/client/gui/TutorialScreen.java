/*
 * Shows a two-pane tutorial reader, with chapter titles listed on the left and the selected
 * chapter's body wrapped to the right panel's width and scrolled with the mouse wheel. Chapters
 * are found once from numbered translation keys, and each chapter's body is kept as raw lines.
 * Only the selected chapter is wrapped into visual lines. Every change of selection or width (nav
 * buttons, arrow keys, clicking a title, resize) goes through rewrap, which rebuilds those lines
 * and resets scroll. render clamps scroll on every frame, so the handlers may push it out of
 * range.
 */
package xin.kerong.citysim.client.gui;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.glfw.GLFW;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

/**
 * 图文教程界面。左侧为章节目录，右侧正文按面板宽度自动换行（FormattedCharSequence）。
 * 章节文案走 lang 的 gui.citysim.tut.N.title / .body，缺键优雅降级。
 */
public class TutorialScreen extends Screen {
    private static final int TOP = 26;
    private static final int LIST_W = 150;
    private static final int LINE_H = 12; // 正文行高

    private final Screen back;
    private int selected = 0;   // 当前章节索引
    private int scroll = 0;     // 正文滚动偏移
    private List<String>[] chapterLines; // 每章原始行（含空行=段落间留白）
    private List<FormattedCharSequence>[] wrapped; // 每章换行后视觉行（对齐 chapterLines 索引）

    private GuiUtil.ThemedButton btnBack, btnPrev, btnNext;

    public TutorialScreen(Screen back) {
        super(Component.translatable("gui.citysim.tutorial"));
        this.back = back;
    }

    private <T extends AbstractWidget> T add(T w) { return this.addRenderableWidget(w); }

    @Override
    protected void init() {
        // init runs again on resize, so chapters are loaded only the first time and the current
        // selection survives.
        if (chapterLines == null) loadChapters();
        // Clearing first keeps a repeated init from stacking a second set of buttons.
        this.clearWidgets();
        // 顶栏按钮
        btnBack = add(new GuiUtil.ThemedButton(8, 5, 60, 17, Component.translatable("gui.citysim.back"), b -> goBack()));
        int navW = 54;
        // Right-aligned pair with a 6 px gap: at width 400, prev spans 280..334 and next spans
        // 340..394.
        btnPrev = add(new GuiUtil.ThemedButton(this.width - navW * 2 - 12, 5, navW, 17,
                Component.translatable("gui.citysim.prev_chapter"),
                b -> { if (selected > 0) { selected--; rewrap(); } }));
        btnNext = add(new GuiUtil.ThemedButton(this.width - navW - 6, 5, navW, 17,
                Component.translatable("gui.citysim.next_chapter"),
                b -> { if (selected < chapterLines.length - 1) { selected++; rewrap(); } }));
    }

    private void goBack() { if (minecraft != null) minecraft.setScreen(back); }

    private void loadChapters() {
        List<List<String>> chapters = new ArrayList<>();
        // Probes at most 32 chapters and stops at the first missing title, because a missing key
        // translates to the key itself. If chapter 3 is missing, chapters 4 and later are ignored.
        for (int i = 1; i <= 32; i++) {
            String probeTitle = "gui.citysim.tut." + i + ".title";
            String val = Component.translatable(probeTitle).getString();
            if (probeTitle.equals(val)) break; // 无此章节
            String probeBody = "gui.citysim.tut." + i + ".body";
            String body = Component.translatable(probeBody).getString();
            if (probeBody.equals(body)) body = ""; // 缺 body 键优雅降级
            List<String> lines = new ArrayList<>();
            // split keeps interior empty strings, which become paragraph gaps, and drops trailing
            // ones. An empty body still yields one blank line.
            for (String s : body.split("\n")) lines.add(s);
            chapters.add(lines);
        }
        // Guarantees at least one chapter, so the arrays and selected = 0 stay valid.
        if (chapters.isEmpty()) chapters.add(new ArrayList<>()); // 兜底避免空
        chapterLines = new List[chapters.size()];
        wrapped = new List[chapters.size()];
        for (int i = 0; i < chapters.size(); i++) { chapterLines[i] = chapters.get(i); wrapped[i] = new ArrayList<>(); }
        // Needs font, which is set by the time init calls loadChapters.
        rewrap();
    }

    /** 按当前字体与正文区宽度重新换行当前章节，并重置滚动。 */
    private void rewrap() {
        if (chapterLines == null) return;
        // The body panel's width as render sets it (never under 120 px), less 12 px on each side,
        // so lines end clear of the clipping edge and the scrollbar.
        int contentW = Math.max(120, this.width - LIST_W - 38) - 24;
        // Only the selected chapter is rebuilt. Other entries may be stale, which is harmless
        // because every selection change rewraps before drawing.
        wrapped[selected] = new ArrayList<>();
        for (String line : chapterLines[selected]) {
            // render skips the null entry but still advances one LINE_H, which leaves a blank row.
            if (line.isEmpty()) { wrapped[selected].add(null); continue; } // null=空行段落留白
            wrapped[selected].addAll(font.split(FormattedText.of(line), contentW));
        }
        scroll = 0;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float delta) {
        g.fill(0, 0, this.width, this.height, GuiUtil.BG_DEEP);
        GuiUtil.bar(g, 0, 0, this.width, 20);
        g.drawString(font, Component.translatable("gui.citysim.tutorial"), 78, 8, GuiUtil.ACCENT);
        // ---- 左：目录（章号 + 标题，选中高亮；标题过长截断防顶出格）----
        int ly = TOP, lh = this.height - TOP - 8;
        GuiUtil.panel(g, 8, ly, LIST_W, lh);
        g.drawString(font, Component.translatable("gui.citysim.tut_index"), 16, ly + 6, GuiUtil.ACCENT);
        int rowY = ly + 22;
        for (int i = 0; i < chapterLines.length; i++) {
            String title = Component.translatable("gui.citysim.tut." + (i + 1) + ".title").getString();
            boolean sel = (i == selected);
            // This hover band uses the same x range and 18 px rows as the hit test in
            // mouseClicked.
            boolean hover = mouseX >= 12 && mouseX <= 154 && mouseY >= rowY && mouseY < rowY + 18;
            if (sel || hover) g.fill(12, rowY, 154, rowY + 18, sel ? 0x4422D3EE : 0x22FFFFFF);
            g.drawString(font, (i + 1) + ".", 16, rowY + 5, sel ? GuiUtil.ACCENT : GuiUtil.TEXT_DIM);
            // 标题过长截断
            String shown = title;
            while (!shown.isEmpty() && font.width(shown) > 118) shown = shown.substring(0, shown.length() - 1);
            g.drawString(font, shown, 28, rowY + 5, sel ? 0xFFFFFFFF : GuiUtil.TEXT);
            rowY += 18;
        }
        // ---- 右：章节正文 ----
        int cx = 174, cw = Math.max(120, this.width - cx - 14), ch = this.height - TOP - 8;
        GuiUtil.panel(g, cx, TOP, cw, ch);
        // 章节标题（居中，下方分隔线）
        String title = Component.translatable("gui.citysim.tut." + (selected + 1) + ".title").getString();
        g.drawCenteredString(font, "《" + title + "》", cx + cw / 2, TOP + 8, GuiUtil.ACCENT);
        g.fill(cx + 8, TOP + 22, cx + cw - 8, TOP + 23, GuiUtil.BORDER);
        // 正文区（裁剪，段落间空行留白）
        List<FormattedCharSequence> lines = wrapped[selected];
        if (lines == null) { rewrap(); lines = wrapped[selected]; }
        int textTop = TOP + 32, textH = ch - 44;
        int totalH = lines.size() * LINE_H;
        // With height 300, ch is 266 and textH is 222. Fifty lines give totalH 600, so scroll is
        // capped at 378.
        scroll = Mth.clamp(scroll, 0, Math.max(0, totalH - textH));
        int idx0 = scroll / LINE_H;
        int yOff = -(scroll % LINE_H);
        g.enableScissor(cx + 2, TOP + 2, cx + cw - 2, TOP + ch - 2);
        // Stops once y passes the panel bottom, and the scissor clips the partly visible last
        // line.
        for (int i = idx0, y = textTop + yOff; i < lines.size() && y <= TOP + ch; i++, y += LINE_H) {
            FormattedCharSequence seq = lines.get(i);
            if (seq == null) continue; // 空行
            g.drawString(font, seq, cx + 12, y, GuiUtil.TEXT);
        }
        g.disableScissor();
        // 滚动条
        if (totalH > textH) {
            // Thumb height is textH²/totalH with a minimum of 20 px. For 222 and 600 that is about
            // 82 px.
            float barH = Math.max(20, (textH * (float) textH / totalH));
            // The thumb moves from the top of the text area to textH - barH below it as scroll
            // goes from 0 to its maximum.
            float barY = TOP + 32 + (textH - barH) * scroll / Math.max(1, totalH - textH);
            g.fill(cx + cw - 5, (int) barY, cx + cw - 3, (int) (barY + barH), 0x6622D3EE);
        }
        // 页码
        g.drawString(font, (selected + 1) + " / " + chapterLines.length, cx + 12, TOP + ch - 15, GuiUtil.TEXT_DIM);
        // Drawn last so the buttons sit on top of the custom background.
        super.render(g, mouseX, mouseY, delta);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (button == 0 && chapterLines != null) {
            int ly = TOP, rowY = ly + 22;
            // Row i covers y from 48 + 18i up to, but not including, 66 + 18i, the same bands that
            // render uses.
            if (mx >= 12 && mx <= 154) {
                for (int i = 0; i < chapterLines.length; i++) {
                    // The click is consumed even on the already-selected chapter, which keeps its
                    // scroll position.
                    if (my >= rowY && my < rowY + 18) { if (selected != i) { selected = i; rewrap(); } return true; }
                    rowY += 18;
                }
            }
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
        int cx = 174, cw = Math.max(120, this.width - cx - 14);
        // Each wheel step moves 24 px (two lines) whatever its magnitude. Scrolling up lowers the
        // offset, and render clamps the result.
        if (mx >= cx && mx <= cx + cw) { scroll -= (int) Math.signum(scrollY) * 24; return true; }
        return super.mouseScrolled(mx, my, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Escape returns to the screen that opened this one instead of closing to the game.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) { goBack(); return true; }
        // Mirrors the prev and next buttons, including their bounds checks.
        if (keyCode == GLFW.GLFW_KEY_LEFT && selected > 0) { selected--; rewrap(); return true; } // ←
        if (keyCode == GLFW.GLFW_KEY_RIGHT && selected < chapterLines.length - 1) { selected++; rewrap(); return true; } // →
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    // 窗口尺寸变化时重算换行（宽变了视觉行也得刷新）
    @Override
    public void resize(Minecraft mc, int w, int h) {
        super.resize(mc, w, h);
        // super.resize re-runs init. Wrapping again for the new width also resets scroll to the
        // top.
        if (chapterLines != null) rewrap();
    }

    /**
     * The game keeps running while the tutorial is open.
     */
    @Override public boolean isPauseScreen() { return false; }

    /** 背景由本界面自绘；基类 render 画在最后，它的模糊压暗背景会盖住此前画好的一切。 */
    @Override public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {}
}
