/*
 * Registers the operator-only /citysim command tree once the server raises RegisterCommandsEvent.
 * Every subcommand loads the shared CitySimData for the running server and reads or changes it
 * there. Each branch that changes data reports success and then calls
 * ServerHandlers.broadcastSync. The info branch only reads and reports, so it does not sync.
 * Branches return 1 on success and 0 when a named city cannot be found, and those values become
 * the Brigadier result count.
 */
package xin.kerong.citysim.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import xin.kerong.citysim.CitySim;
import xin.kerong.citysim.city.CityOperations;
import xin.kerong.citysim.data.CitySimData;
import xin.kerong.citysim.network.ServerHandlers;

/**
 * citysim — 管理员命令：信息查看、初始资金、区块价、资金增减、居民数、立即修建、删除城市。
 */
@EventBusSubscriber(modid = "citysim")
public final class CitySimCommands {
    /**
     * The private constructor prevents instances; only the static event handler is used.
     */
    private CitySimCommands() {}

    /**
     * The annotation, together with the class-level EventBusSubscriber, makes NeoForge call this
     * method on each command registration pass, so the tree is registered again whenever the
     * dispatcher is rebuilt.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // The permission check sits on the root literal, so every subcommand under it needs
        // permission level 2.
        var root = Commands.literal("citysim")
                .requires(src -> src.hasPermission(2))
                .then(Commands.literal("info").executes(ctx -> {
                    var d = CitySimData.get(ctx.getSource().getServer());
                    var src = ctx.getSource();
                    // These messages pass false, so only the caller sees them; the subcommands
                    // that change data pass true, so their success message is also shown to other
                    // operators.
                    src.sendSuccess(() -> Component.translatable("commands.citysim.info.header"), false);
                    src.sendSuccess(() -> Component.translatable("commands.citysim.info.cities", d.getCities().size()), false);
                    src.sendSuccess(() -> Component.translatable("commands.citysim.info.claims", d.getClaims().size()), false);
                    src.sendSuccess(() -> Component.translatable("commands.citysim.info.price", CitySim.money(d.getChunkPrice())), false);
                    // The resident total is worked out by totalResidents rather than by summing
                    // City.residents here.
                    src.sendSuccess(() -> Component.translatable("commands.citysim.info.residents", d.totalResidents()), false);
                    src.sendSuccess(() -> Component.translatable("commands.citysim.info.buildings", d.getBuildings().size()), false);
                    src.sendSuccess(() -> Component.translatable("commands.citysim.info.initial", CitySim.money(d.getInitialBalance())), false);
                    return 1;
                }))
                .then(Commands.literal("setinitial")
                        .then(Commands.argument("amount", LongArgumentType.longArg(0)).executes(ctx -> {
                            long amount = LongArgumentType.getLong(ctx, "amount");
                            var d = CitySimData.get(ctx.getSource().getServer());
                            d.setInitialBalance(amount);
                            ctx.getSource().sendSuccess(() -> Component.translatable("commands.citysim.setinitial.ok", CitySim.money(amount)), true);
                            // Sync runs only after the value is stored, so the state that goes out
                            // includes the new initial balance.
                            ServerHandlers.broadcastSync(ctx.getSource().getServer());
                            return 1;
                        })))
                .then(Commands.literal("setprice")
                        .then(Commands.argument("price", LongArgumentType.longArg(0)).executes(ctx -> {
                            long price = LongArgumentType.getLong(ctx, "price");
                            var d = CitySimData.get(ctx.getSource().getServer());
                            d.setChunkPrice(price);
                            ctx.getSource().sendSuccess(() ->
                                    Component.translatable("commands.citysim.setprice.ok", CitySim.money(price)), true);
                            ServerHandlers.broadcastSync(ctx.getSource().getServer());
                            return 1;
                        })))
                .then(Commands.literal("money")
                        .then(Commands.literal("give").then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.argument("amount", LongArgumentType.longArg(1))
                                        .executes(ctx -> money(ctx.getSource(), EntityArgument.getPlayer(ctx, "player"),
                                                LongArgumentType.getLong(ctx, "amount"), "give")))))
                        .then(Commands.literal("take").then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.argument("amount", LongArgumentType.longArg(1))
                                        .executes(ctx -> money(ctx.getSource(), EntityArgument.getPlayer(ctx, "player"),
                                                LongArgumentType.getLong(ctx, "amount"), "take")))))
                        .then(Commands.literal("set").then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.argument("amount", LongArgumentType.longArg(0))
                                        .executes(ctx -> money(ctx.getSource(), EntityArgument.getPlayer(ctx, "player"),
                                                LongArgumentType.getLong(ctx, "amount"), "set"))))))
                .then(Commands.literal("residents")
                        .then(Commands.argument("city", StringArgumentType.string())
                                .then(Commands.argument("count", IntegerArgumentType.integer(0)).executes(ctx -> {
                                    String cityName = StringArgumentType.getString(ctx, "city");
                                    int n = IntegerArgumentType.getInteger(ctx, "count");
                                    var d = CitySimData.get(ctx.getSource().getServer());
                                    var city = d.getCityByName(cityName);
                                    // An unknown name returns 0 and changes nothing.
                                    if (city == null) {
                                        ctx.getSource().sendFailure(Component.translatable("commands.citysim.city_not_found", cityName));
                                        return 0;
                                    }
                                    // The count is written to the City object and also recorded as
                                    // the manual value, both before recomputeResidents runs for
                                    // that city id.
                                    city.residents = n;
                                    d.setManualResidents(city.id, n);
                                    d.recomputeResidents(city.id);
                                    // setDirty marks the saved data as changed so that the edits
                                    // made through the City object are saved.
                                    d.setDirty();
                                    ctx.getSource().sendSuccess(() ->
                                            Component.translatable("commands.citysim.residents.ok", city.name, n), true);
                                    ServerHandlers.broadcastSync(ctx.getSource().getServer());
                                    return 1;
                                }))))
                .then(Commands.literal("buildnow")
                        .executes(ctx -> {
                            // Passing null gives no city name to buildNow. The returned count n is
                            // what the success message reports.
                            int n = CityOperations.buildNow(ctx.getSource().getServer(), null);
                            ctx.getSource().sendSuccess(() -> Component.translatable("commands.citysim.buildnow.ok", n), true);
                            ServerHandlers.broadcastSync(ctx.getSource().getServer());
                            return 1;
                        })
                        .then(Commands.argument("city", StringArgumentType.string()).executes(ctx -> {
                            String cityName = StringArgumentType.getString(ctx, "city");
                            var d = CitySimData.get(ctx.getSource().getServer());
                            // The name is checked here first, so an unknown city gives a failure
                            // and result 0, and buildNow is not called.
                            if (d.getCityByName(cityName) == null) {
                                ctx.getSource().sendFailure(Component.translatable("commands.citysim.city_not_found", cityName));
                                return 0;
                            }
                            int n = CityOperations.buildNow(ctx.getSource().getServer(), cityName);
                            ctx.getSource().sendSuccess(() -> Component.translatable("commands.citysim.buildnow.ok", n), true);
                            ServerHandlers.broadcastSync(ctx.getSource().getServer());
                            return 1;
                        })))
                .then(Commands.literal("deletecity")
                        .then(Commands.argument("city", StringArgumentType.string()).executes(ctx -> {
                            String cityName = StringArgumentType.getString(ctx, "city");
                            var d = CitySimData.get(ctx.getSource().getServer());
                            var city = d.getCityByName(cityName);
                            if (city == null) {
                                ctx.getSource().sendFailure(Component.translatable("commands.citysim.city_not_found", cityName));
                                return 0;
                            }
                            // The name is copied before dissolveCity, so the success message still
                            // shows the city's name after it has been removed.
                            String name = city.name;
                            d.dissolveCity(city.id);
                            // The road index is rebuilt after the city is dissolved, so it no
                            // longer reflects the deleted city.
                            d.rebuildRoadIndex(ctx.getSource().getServer());
                            ctx.getSource().sendSuccess(() ->
                                    Component.translatable("commands.citysim.deletecity.ok", name), true);
                            ServerHandlers.broadcastSync(ctx.getSource().getServer());
                            return 1;
                        })));
        event.getDispatcher().register(root);
    }

    /**
     * Applies one balance change to the target player, keyed by UUID, and reports the result. The
     * message key is formed from mode, for example commands.citysim.money.take.
     */
    private static int money(CommandSourceStack src, ServerPlayer target, long amount, String mode) {
        var d = CitySimData.get(src.getServer());
        switch (mode) {
            case "give" -> d.give(target.getUUID(), amount);
            // take subtracts the amount from the current balance, and this method applies no lower
            // bound. Example: a balance of 120 with take 50 is set to 70.
            case "take" -> d.setBalance(target.getUUID(), d.getBalance(target.getUUID()) - amount);
            // Any mode other than give or take counts as set and stores the amount directly.
            default -> d.setBalance(target.getUUID(), amount);
        }
        // The balance is read back after the change, so the message shows the stored result rather
        // than a value computed here.
        long now = d.getBalance(target.getUUID());
        src.sendSuccess(() -> Component.translatable("commands.citysim.money." + mode,
                target.getGameProfile().getName(), CitySim.money(amount), CitySim.money(now)), true);
        ServerHandlers.broadcastSync(src.getServer());
        return 1;
    }
}
