// Stand-in for the game and its loader: the example host that loads the mod and lets one player use it.
package host;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.Registries;
import net.minecraft.locale.Language;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Loads the mod as the loader does, opens a world folder, logs in Steve and runs one action per input
 * line (see shared/HOST.md), each followed by one game tick.
 */
public class ExampleHost {
    public final IEventBus modBus = BusBuilder.builder().build();
    public final Commands commands = new Commands();
    public final MinecraftServer server;
    public final Minecraft mc;
    public final ServerPlayer player;
    public final Object mod;
    private final PrintStream out;
    private int mouseX, mouseY;

    public ExampleHost(Path worldDir, PrintStream out) throws Exception {
        this.out = out;
        // A new game in this JVM starts with empty buses and registries.
        NeoForge.EVENT_BUS = BusBuilder.builder().build();
        PayloadRegistrar.TO_CLIENT.clear();
        PayloadRegistrar.TO_SERVER.clear();
        KeyMapping.REGISTERED.clear();
        mod = loadMod();
        modBus.post(new RegisterKeyMappingsEvent());
        modBus.post(new RegisterPayloadHandlersEvent());
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        server = new MinecraftServer(worldDir);
        server.chatListener = text -> out.println("[chat] " + text);
        mc = new Minecraft(server);
        GameProfile profile = new GameProfile(
                UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes(StandardCharsets.UTF_8)), "Steve");
        player = new ServerPlayer(server, server.overworld(), profile);
        player.setPos(8, 64, 8);
        server.getPlayerList().placeNewPlayer(player);
        mc.level = new ClientLevel(server.overworld());
        mc.player = new LocalPlayer(mc.level, profile);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** Finds META-INF/neoforge.mods.toml, constructs its @Mod class and registers its subscribers. */
    private Object loadMod() throws Exception {
        URL toml = getClass().getClassLoader().getResource("META-INF/neoforge.mods.toml");
        if (toml == null) throw new IllegalStateException("no META-INF/neoforge.mods.toml on the classpath");
        Matcher m = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"").matcher(new String(toml.openStream().readAllBytes(), StandardCharsets.UTF_8));
        if (!m.find()) throw new IllegalStateException("mods.toml names no modId");
        String modId = m.group(1);
        Language.load(modId);
        Path root = Path.of(toml.toURI()).getParent().getParent();
        List<Class<?>> classes;
        try (Stream<Path> files = Files.walk(root)) {
            classes = files.filter(p -> p.toString().endsWith(".class")).<Class<?>>map(p -> {
                String name = root.relativize(p).toString().replace('/', '.').replace('\\', '.');
                try {
                    return Class.forName(name.substring(0, name.length() - 6), false, getClass().getClassLoader());
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }).toList();
        }
        Object instance = null;
        for (Class<?> c : classes) {
            Mod mod = c.getAnnotation(Mod.class);
            // Only a public no-argument constructor is used here; NeoForge can also pass the mod
            // bus, mod container or dist to a mod's constructor.
            if (mod != null && mod.value().equals(modId)) instance = c.getConstructor().newInstance();
        }
        if (instance == null) throw new IllegalStateException("no @Mod class for " + modId);
        for (Class<?> c : classes) {
            EventBusSubscriber sub = c.getAnnotation(EventBusSubscriber.class);
            if (sub != null && sub.modid().equals(modId))
                (sub.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(c);
        }
        return instance;
    }

    /** Runs one input line and then one game tick; false once the host has quit. */
    public boolean line(String line) throws IOException {
        String[] a = line.strip().split("\\s+");
        if (a[0].isEmpty() || a[0].startsWith("#")) return true;
        if (a[0].equals("quit")) {
            stop();
            return false;
        }
        try {
            act(line.strip(), a);
        } catch (RuntimeException e) {
            out.println("error: " + e);
        }
        tick();
        // The game draws a frame between inputs, which also lays out the screen; `screen` prints it.
        if (a[0].equals("screen")) frame();
        else draw();
        return true;
    }

    private void act(String line, String[] a) {
        boolean right = a[a.length - 1].equals("right");
        switch (a[0]) {
            case "key" -> {
                int code = switch (a[1]) {
                    case "," -> 44;
                    case "esc" -> 256;
                    case "enter" -> 257;
                    case "backspace" -> 259;
                    case "right" -> 262;
                    case "left" -> 263;
                    default -> Integer.parseInt(a[1]);
                };
                // Key presses carry scancode and modifiers 0, and with no screen open they go
                // straight to the key mappings.
                if (mc.screen != null) mc.screen.keyPressed(code, 0, 0);
                else KeyMapping.click(code);
            }
            case "type" -> {
                // Only charTyped is sent for each character after "type "; the real game also
                // delivers a key press for each key.
                for (char c : line.substring(5).toCharArray()) if (mc.screen != null) mc.screen.charTyped(c, 0);
            }
            case "click" -> {
                mouseX = Integer.parseInt(a[1]);
                mouseY = Integer.parseInt(a[2]);
                // Press and release land at the same point within one input line, with no frame
                // drawn between them.
                if (mc.screen != null) mc.screen.mouseClicked(mouseX, mouseY, right ? 1 : 0);
                if (mc.screen != null) mc.screen.mouseReleased(mouseX, mouseY, right ? 1 : 0);
            }
            case "drag" -> drag(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4]), right ? 1 : 0);
            case "scroll" -> {
                mouseX = Integer.parseInt(a[1]);
                mouseY = Integer.parseInt(a[2]);
                if (mc.screen != null) mc.screen.mouseScrolled(mouseX, mouseY, 0, Double.parseDouble(a[3]));
            }
            case "tick" -> {
                for (int i = a.length > 1 ? Integer.parseInt(a[1]) : 1; i > 0; i--) tick();
            }
            case "dim" -> changeDimension(a[1]);
            case "screen" -> { }
            default -> {
                if (!line.startsWith("/")) throw new IllegalArgumentException("unknown action: " + line);
                commands.performPrefixedCommand(new CommandSourceStack(player, 4), line.substring(1));
            }
        }
    }

    private void drag(int x1, int y1, int x2, int y2, int button) {
        if (mc.screen == null) return;
        mc.screen.mouseClicked(x1, y1, button);
        int steps = 8;
        double px = x1, py = y1;
        for (int i = 1; i <= steps && mc.screen != null; i++) {
            // The drag is replayed as eight evenly spaced mouseDragged calls, each with the delta
            // from the previous point. For example, a drag from x=460 to x=500 moves 5 pixels per
            // step.
            double x = x1 + (x2 - x1) * i / (double) steps, y = y1 + (y2 - y1) * i / (double) steps;
            mc.screen.mouseDragged(x, y, button, x - px, y - py);
            px = x;
            py = y;
        }
        mouseX = x2;
        mouseY = y2;
        if (mc.screen != null) mc.screen.mouseReleased(x2, y2, button);
    }

    private void changeDimension(String id) {
        ResourceLocation rl = ResourceLocation.tryParse(id);
        ServerLevel to = rl == null ? null : server.getLevel(ResourceKey.create(Registries.DIMENSION, rl));
        if (to == null) throw new IllegalArgumentException("unknown dimension: " + id);
        ResourceKey<Level> from = player.level().dimension();
        player.setLevel(to);
        mc.level = new ClientLevel(to);
        mc.player.setLevel(mc.level);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(player, from, to.dimension()));
    }

    /** One game tick: packets to the server, the server tick, packets and queued work on the client, the client tick. */
    public void tick() {
        PacketDistributor.deliver(true);
        // Server and client run in turn on this one thread, so each line's effects are settled
        // before the next line; in the real game the integrated server ticks on its own thread.
        server.tick();
        PacketDistributor.deliver(false);
        mc.runAllTasks();
        // The client player's position is copied from the server player here instead of arriving
        // by packet.
        mc.player.setPos(player.getX(), player.getY(), player.getZ());
        if (mc.screen != null) mc.screen.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** Draws one frame (world, HUD, open screen); prints each string drawn, top to bottom, then the line vertices. */
    public void frame() {
        GuiGraphics g = draw();
        g.texts.stream().sorted(Comparator.comparingInt(GuiGraphics.Text::y).thenComparingInt(GuiGraphics.Text::x))
                .forEach(t -> out.println("[" + t.y() + "," + t.x() + "] " + t.text()));
        out.println("lines: " + mc.renderBuffers().bufferSource().drawn.getOrDefault(RenderType.lines(), 0));
    }

    private GuiGraphics draw() {
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        buffers.drawn.clear();
        Camera camera = new Camera(new Vec3(mc.player.getX(), mc.player.getY() + 1.62, mc.player.getZ()));
        for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.values())
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, new PoseStack(), camera));
        GuiGraphics g = new GuiGraphics(mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(g));
        if (mc.screen != null) mc.screen.render(g, mouseX, mouseY, 0f);
        return g;
    }

    /** Saves the world folder. */
    public void stop() throws IOException {
        server.save();
    }

    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        ExampleHost host = new ExampleHost(Path.of(args.length > 0 ? args[0] : "run/world"), out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String l = in.readLine(); l != null; l = in.readLine()) if (!host.line(l)) return;
        host.stop();
    }
}
