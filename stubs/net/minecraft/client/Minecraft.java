// Stand-in for the game host (1.21.1): only what the mod and the example host call.
package net.minecraft.client;

import java.util.ArrayDeque;
import java.util.Queue;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.server.MinecraftServer;

/** The client: local player and level, font, open screen, window, textures and buffers. */
public class Minecraft {
    private static Minecraft instance;

    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public final Font font = new Font();
    private final Window window = new Window(640, 360);
    private final TextureManager textureManager = new TextureManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final MinecraftServer server;
    private final Queue<Runnable> tasks = new ArrayDeque<>();

    public Minecraft(MinecraftServer server) {
        this.server = server;
        instance = this;
    }

    public static Minecraft getInstance() { return instance; }

    public MinecraftServer getSingleplayerServer() { return server; }

    public Window getWindow() { return window; }

    public TextureManager getTextureManager() { return textureManager; }

    public RenderBuffers renderBuffers() { return renderBuffers; }

    /** Closes the open screen (calling its removed) and opens the new one at the GUI size. */
    public void setScreen(Screen next) {
        if (screen != null) screen.removed();
        screen = next;
        if (next != null) next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    public void execute(Runnable task) { tasks.add(task); }

    public void runAllTasks() {
        while (!tasks.isEmpty()) tasks.poll().run();
    }
}
