/*
 * Shows up to MAX short messages near the bottom of the HUD, each living LIFE milliseconds. push
 * evicts the oldest entry when full, tick drops expired entries from the front, and render stacks
 * the entries upward with the newest lowest. Since every entry gets the same lifetime in insertion
 * order, expiry order matches queue order.
 */
package xin.kerong.citysim.client;

import java.util.ArrayDeque;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

import xin.kerong.citysim.client.gui.GuiUtil;
import xin.kerong.citysim.network.ToastPacket;

/**
 * 屏幕底部的简短提示，显示在 HUD 上。
 */
public final class ClientToast {

    private static final int MAX = 3;
    private static final long LIFE = 3500; // 毫秒

    private record Entry(String text, int color, long expireAt) {}

    private static final ArrayDeque<Entry> queue = new ArrayDeque<>();

    private ClientToast() {}

    public static void push(String text, int kind) {
        // kind: 0 普通 1 好 2 坏
        while (queue.size() >= MAX) queue.pollFirst();
        // Any unknown kind falls back to the accent colour.
        int color = switch (kind) {
            case ToastPacket.GOOD -> GuiUtil.GOOD;
            case ToastPacket.BAD -> GuiUtil.BAD;
            default -> GuiUtil.ACCENT;
        };
        queue.addLast(new Entry(text, color, System.currentTimeMillis() + LIFE));
    }

    public static void tick() {
        long now = System.currentTimeMillis();
        while (!queue.isEmpty() && queue.peekFirst().expireAt() < now) queue.pollFirst();
    }

    public static void render(GuiGraphics g) {
        if (queue.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        Font font = mc.font;
        int w = mc.getWindow().getGuiScaledWidth();
        int h = mc.getWindow().getGuiScaledHeight();
        long now = System.currentTimeMillis();
        int i = queue.size();
        // 底部居中，临近过期时渐隐
        for (Entry e : queue) {
            // i counts down from the size, so the oldest entry sits highest. With three entries, y
            // is h-68, h-55 and h-42.
            int y = h - 42 - (i - 1) * 13;
            float alpha = 1f;
            long remain = e.expireAt() - now;
            // Alpha falls linearly over the last 350 ms, floored at 0.15. An entry past expiry
            // that tick has not yet removed also draws at 0.15.
            if (remain < 350) alpha = Math.max(0.15f, remain / 350f);
            int tw = font.width(e.text());
            int x = w / 2 - tw / 2;
            // The background alpha reaches at most 200 over a fixed dark colour. The text keeps
            // its RGB with alpha*255 on top, so 38 at the floor.
            int argb = (int) (alpha * 200) << 24 | 0x0B1220;
            g.fill(x - 6, y - 3, x + tw + 6, y + 11, argb);
            int tc = (int) (alpha * 255) << 24 | (e.color() & 0x00FFFFFF);
            g.drawString(font, e.text(), x, y, tc);
            i--;
        }
    }
}
