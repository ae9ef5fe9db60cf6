package xin.kerong.citysim;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;

import host.ExampleHost;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PacketDistributor;

import xin.kerong.citysim.data.CitySimData;

/** 测试用：在进程内驱动示例宿主，逐行输入并取回输出。 */
public final class Play {
    public final ExampleHost host;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public Play(Path world) throws Exception {
        host = new ExampleHost(world, new PrintStream(out, true, StandardCharsets.UTF_8));
        host.tick(); // delivers the login sync
    }

    /** Runs the input lines and returns what the host printed for them. */
    public String run(String... lines) throws IOException {
        out.reset();
        for (String l : lines) host.line(l);
        String text = out.toString(StandardCharsets.UTF_8);
        // Every text the mod shows comes from the language file, never as a raw key.
        if (text.contains("citysim.")) throw new AssertionError("raw translation key shown:\n" + text);
        return text;
    }

    /** Sends a payload as the client would and lets one tick deliver it; returns the chat and toasts seen. */
    public String send(CustomPacketPayload payload) throws IOException {
        PacketDistributor.sendToServer(payload);
        return run("tick", "screen");
    }

    /** Runs a command as Steve with the given permission level; returns the feedback. */
    public String as(int permission, String command) {
        out.reset();
        host.commands.performPrefixedCommand(new CommandSourceStack(host.player, permission), command);
        return out.toString(StandardCharsets.UTF_8);
    }

    public CitySimData data() { return CitySimData.get(host.server); }

    public UUID steve() { return host.player.getUUID(); }
}
