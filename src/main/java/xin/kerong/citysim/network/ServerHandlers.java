/*
 * Serves the server side of the city mod's networking. It builds a per-player SyncPacket snapshot
 * of cities, claims, owner names, buildings and roads from CitySimData. It also handles client
 * requests to buy land, manage cities, place buildings and lay roads. Each handler first requires
 * the sender to be a ServerPlayer, then runs its body through enqueueWork so CitySimData is read
 * and changed on the server thread. Handlers check ownership and limits, reply with an INFO toast
 * through msg, and after a change call broadcastSync so every online player gets a freshly built
 * snapshot; CitySimData, fetched from the server on each call, is the state they all share.
 */
package xin.kerong.citysim.network;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import xin.kerong.citysim.CitySim;
import xin.kerong.citysim.city.CityOperations;
import xin.kerong.citysim.city.RoadManager;
import xin.kerong.citysim.data.Building;
import xin.kerong.citysim.data.ChunkKey;
import xin.kerong.citysim.data.City;
import xin.kerong.citysim.data.CitySimData;
import xin.kerong.citysim.data.Claim;
import xin.kerong.citysim.data.Road;

/**
 * Holds only static methods; the private constructor keeps it from being instantiated.
 */
public final class ServerHandlers {
    private ServerHandlers() {
    }

    // ========================================================================
    // 组包
    // ========================================================================

    public static SyncPacket buildSync(ServerPlayer player) {
        // Builds one player's view. Cities, buildings and roads are sent for every dimension, but
        // claims only for the dimension the player stands in. Balance, owned count and guide flag
        // are the player's own.
        CitySimData data = CitySimData.get(player.server);
        String dim = player.level().dimension().location().toString();
        UUID self = player.getUUID();

        List<SyncPacket.CityEntry> cityEntries = new ArrayList<>();
        // Owner UUIDs are collected in a set, so each owner's name is resolved once even when they
        // own many claims and cities.
        Set<UUID> nameNeeded = new HashSet<>();
        for (City c : data.getCities().values()) {
            // UUIDs travel as two longs, most significant bits first, then least significant bits.
            cityEntries.add(new SyncPacket.CityEntry(c.id, c.name, c.desc, c.color,
                    c.owner.getMostSignificantBits(), c.owner.getLeastSignificantBits(),
                    c.residents, c.worldBorder));
            nameNeeded.add(c.owner);
        }

        // 本维度的领地
        List<ChunkKey> dimClaims = data.claimsInDim(dim);
        // These four parallel arrays share index i, so entry i of each describes the same claim;
        // all are sized to dimClaims up front.
        long[] packed = new long[dimClaims.size()];
        long[] ownerM = new long[dimClaims.size()];
        long[] ownerL = new long[dimClaims.size()];
        int[] cityId = new int[dimClaims.size()];
        for (int i = 0; i < dimClaims.size(); i++) {
            ChunkKey k = dimClaims.get(i);
            Claim c = data.getClaim(k);
            packed[i] = k.packed();
            ownerM[i] = c.owner.getMostSignificantBits();
            ownerL[i] = c.owner.getLeastSignificantBits();
            cityId[i] = c.cityId;
            nameNeeded.add(c.owner);
        }

        List<SyncPacket.DimClaims> claimGroups = new ArrayList<>();
        // Only one group is added, the player's current dimension, so claims in other dimensions
        // are not in this packet.
        claimGroups.add(new SyncPacket.DimClaims(dim, packed, ownerM, ownerL, cityId));

        // 名字：在线取姓名，离线 fall back 到 cache
        Map<UUID, String> names = new HashMap<>();
        // An owner whose name can't be found gets no NameEntry at all, so the client may receive
        // names for only some of the owner UUIDs it sees.
        for (UUID id : nameNeeded) {
            String name = resolveName(player.server, id);
            if (name != null) names.put(id, name);
        }
        List<SyncPacket.NameEntry> nameEntries = new ArrayList<>();
        for (Map.Entry<UUID, String> e : names.entrySet()) {
            nameEntries.add(new SyncPacket.NameEntry(e.getKey().getMostSignificantBits(),
                    e.getKey().getLeastSignificantBits(), e.getValue()));
        }

        List<SyncPacket.BuildingEntry> buildingEntries = new ArrayList<>();
        for (Building b : data.getBuildings().values()) {
            buildingEntries.add(new SyncPacket.BuildingEntry(b.id, b.cityId, b.type, b.chunk.dim(), b.chunk.packed(), b.capacity, b.occupancy, b.state, b.progress, b.totalBlocks));
        }
        List<SyncPacket.RoadEntry> roadEntries = new ArrayList<>();
        for (Road r : data.getRoads().values()) {
            // Road points are unboxed from the List<Long> into a plain long[] for the packet.
            roadEntries.add(new SyncPacket.RoadEntry(r.id, r.cityId, r.dim, r.width,
                    r.points.stream().mapToLong(Long::longValue).toArray()));
        }
        // Arguments are positional: balance, chunk price, owned count, the five lists, then the
        // guide flag.
        return new SyncPacket(data.getBalance(self),
                data.getChunkPrice(),
                data.countOwned(self),
                cityEntries, claimGroups, nameEntries, buildingEntries, roadEntries,
                data.hasSeenGuide(self));
    }

    /**
     * Prefers the live profile of an online player, then the server's profile cache, and returns
     * null when the UUID is in neither. buildSync then leaves the name out, while the buy-land
     * reply passes the null on as a message argument.
     */
    private static String resolveName(MinecraftServer server, UUID id) {
        ServerPlayer online = server.getPlayerList().getPlayer(id);
        if (online != null) return online.getGameProfile().getName();
        Optional<GameProfile> cached = server.getProfileCache().get(id);
        return cached.map(GameProfile::getName).orElse(null);
    }

    /**
     * Each player gets a separately built packet because balance, owned count, claim dimension and
     * guide flag differ per player, so the whole snapshot is rebuilt once per online player on
     * every call.
     */
    public static void broadcastSync(MinecraftServer server) {
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            PacketDistributor.sendToPlayer(p, buildSync(p));
        }
    }

    /**
     * Sends a snapshot to one player only, for changes that touch only that player's own fields.
     */
    public static void sync(ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, buildSync(player));
    }

    // ========================================================================
    // 客户端请求处理
    // ========================================================================

    private static String currentDim(ServerPlayer player) {
        // Returns the dimension id as its resource location string, the same form buildSync and
        // the packets use to compare dimensions.
        return player.level().dimension().location().toString();
    }

    private static void msg(ServerPlayer player, String key, Object... args) {
        // The translation is resolved to plain text on the server before sending, and always as
        // an INFO toast.
        toast(player, Component.translatable(key, args).getString(), ToastPacket.INFO);
    }

    private static void toast(ServerPlayer player, String text, int kind) {
        // kind selects the toast style; ToastPacket.INFO is the only kind passed here.
        PacketDistributor.sendToPlayer(player, new ToastPacket(text, kind));
    }

    public static void handleBuyLand(final BuyLandPacket pkt, final IPayloadContext ctx) {
        // The sender is checked before queueing, so requests without a ServerPlayer are dropped;
        // the lambda then runs on the server thread, where CitySimData may be changed.
        if (!(ctx.player() instanceof ServerPlayer player)) return;
        ctx.enqueueWork(() -> {
            CitySimData data = CitySimData.get(player.server);
            String dim = currentDim(player);
            if (!pkt.dim().equals(dim)) return; // 维度不符则忽略
            // pkt.x and pkt.z are taken as chunk coordinates in the player's own dimension.
            ChunkKey key = new ChunkKey(dim, pkt.x(), pkt.z());
            StringBuilder deny = new StringBuilder();
            // buyChunk reports failure by returning false and writing a reason into deny. A reason
            // starting with "owned" picks the owned-by reply, and any other reason is reported as
            // lack of money, showing the price and the current balance.
            if (data.buyChunk(player.getUUID(), key, deny)) {
                msg(player, "message.citysim.bought", CitySim.money(data.getChunkPrice()));
                // Everyone is resynced because the new claim is in the snapshot of each player in
                // that dimension, and the buyer's balance and owned count changed.
                broadcastSync(player.server);
            } else if (deny.toString().startsWith("owned")) {
                UUID owner = data.getClaim(key).owner;
                msg(player, "message.citysim.owned_by", resolveName(player.server, owner));
            } else {
                msg(player, "message.citysim.no_money",
                        CitySim.money(data.getChunkPrice()),
                        CitySim.money(data.getBalance(player.getUUID())));
            }
        });
    }

    public static void handleAssignCity(final AssignCityPacket pkt, final IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer player)) return;
        ctx.enqueueWork(() -> {
            CitySimData data = CitySimData.get(player.server);
            String dim = currentDim(player);
            if (!pkt.dim().equals(dim)) return;
            ChunkKey key = new ChunkKey(dim, pkt.x(), pkt.z());
            Claim claim = data.getClaim(key);
            // Only the claim's owner may retag the chunk; a chunk with no claim gets the same
            // reply.
            if (claim == null || !claim.owner.equals(player.getUUID())) {
                msg(player, "message.citysim.not_owner");
                return;
            }
            // A negative cityId detaches the chunk from any city and is stored as -1. A
            // non-negative id must name a city the player owns.
            if (pkt.cityId() >= 0) {
                City city = data.getCity(pkt.cityId());
                if (city == null || !city.owner.equals(player.getUUID())) {
                    msg(player, "message.citysim.city_not_found");
                    return;
                }
                claim.cityId = city.id;
                // setDirty marks the saved data as changed so it is written out with the world.
                data.setDirty();
                msg(player, "message.citysim.assigned", city.name);
            } else {
                claim.cityId = -1;
                data.setDirty();
                msg(player, "message.citysim.unassigned_ok");
            }
            broadcastSync(player.server);
        });
    }

    public static void handleAddLand(final AddLandPacket pkt, final IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer player)) return;
        ctx.enqueueWork(() -> {
            CitySimData data = CitySimData.get(player.server);
            String dim = currentDim(player);
            if (!pkt.dim().equals(dim)) return;
            City city = data.getCity(pkt.cityId());
            if (city == null || !city.owner.equals(player.getUUID())) {
                msg(player, "message.citysim.city_not_found");
                return;
            }
            if (pkt.chunks().length == 0) {
                msg(player, "message.citysim.nothing_selected");
                return;
            }
            // Chunks the player doesn't own are skipped and counted rather than failing the batch.
            // Owned chunks are moved into this city even if they were in another of the player's
            // cities. Example: with 5 chunks selected and 2 owned by someone else, added is 3 and
            // skipped is 2, giving two toasts.
            int added = 0, skipped = 0;
            for (long packed : pkt.chunks()) {
                ChunkKey key = ChunkKey.of(dim, packed);
                Claim claim = data.getClaim(key);
                if (claim == null || !claim.owner.equals(player.getUUID())) {
                    skipped++;
                    continue;
                }
                claim.cityId = city.id;
                added++;
            }
            // The data is marked dirty only when something changed, but a sync is broadcast either
            // way.
            if (added > 0) data.setDirty();
            msg(player, "message.citysim.added_land", added, city.name);
            if (skipped > 0) msg(player, "message.citysim.skipped_chunks", skipped);
            broadcastSync(player.server);
        });
    }

    public static void handleCreateCity(final CreateCityPacket pkt, final IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer player)) return;
        ctx.enqueueWork(() -> {
            CitySimData data = CitySimData.get(player.server);
            // Name and description are trimmed before the length checks, so surrounding spaces
            // don't count: "  Rome " is 4 characters. A valid name has 1 to 16 characters and a
            // description at most 64.
            String name = pkt.name().trim();
            String desc = pkt.desc().trim();
            if (name.isEmpty() || name.length() > 16) {
                msg(player, "message.citysim.name_invalid");
                return;
            }
            if (desc.length() > 64) {
                msg(player, "message.citysim.desc_too_long");
                return;
            }
            if (data.isNameTaken(name)) {
                msg(player, "message.citysim.name_taken", name);
                return;
            }
            // & binds tighter than |, so the low 24 RGB bits are kept and alpha is forced to 0xFF:
            // 0x12345678 becomes 0xFF345678.
            int color = pkt.color() & 0x00FFFFFF | 0xFF000000;
            data.createCity(name, desc, color, player.getUUID());
            msg(player, "message.citysim.city_created", name);
            broadcastSync(player.server);
        });
    }

    public static void handleUpdateCity(final UpdateCityPacket pkt, final IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer player)) return;
        ctx.enqueueWork(() -> {
            CitySimData data = CitySimData.get(player.server);
            // Ownership is checked before the input, so a request for a missing or foreign city
            // gets city_not_found whatever its fields hold.
            City city = data.getCity(pkt.cityId());
            if (city == null || !city.owner.equals(player.getUUID())) {
                msg(player, "message.citysim.city_not_found");
                return;
            }
            String name = pkt.name().trim();
            String desc = pkt.desc().trim();
            if (name.isEmpty() || name.length() > 16) {
                msg(player, "message.citysim.name_invalid");
                return;
            }
            if (desc.length() > 64) {
                msg(player, "message.citysim.desc_too_long");
                return;
            }
            // A taken name passes only when it belongs to this same city, so saving a city under
            // its current name is allowed.
            if (data.isNameTaken(name) && data.getCityByName(name).id != city.id) {
                msg(player, "message.citysim.name_taken", name);
                return;
            }
            city.name = name;
            city.desc = desc;
            city.color = pkt.color() & 0x00FFFFFF | 0xFF000000;
            // worldBorder is copied as sent, with no check of its own.
            city.worldBorder = pkt.worldBorder();
            data.setDirty();
            msg(player, "message.citysim.city_updated");
            broadcastSync(player.server);
        });
    }

    public static void handleDissolveCity(final DissolveCityPacket pkt, final IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer player)) return;
        ctx.enqueueWork(() -> {
            CitySimData data = CitySimData.get(player.server);
            City city = data.getCity(pkt.cityId());
            if (city == null || !city.owner.equals(player.getUUID())) {
                msg(player, "message.citysim.city_not_found");
                return;
            }
            // The name is read before dissolveCity so the reply can still show it once the city is
            // gone.
            String name = city.name;
            data.dissolveCity(city.id);
            // The road index is rebuilt from the data after the dissolve, so it matches the roads
            // that remain.
            data.rebuildRoadIndex(player.server);
            msg(player, "message.citysim.city_deleted", name);
            broadcastSync(player.server);
        });
    }

    // ========================================================================
    // 建造建筑（圈出的全部归此建筑所有）
    // ========================================================================

    public static void handleCreateBuilding(final CreateBuildingPacket pkt, final IPayloadContext ctx) {
        // Every check runs before any money is taken or any building is added, and the first
        // failing check ends the request with its message.
        if (!(ctx.player() instanceof ServerPlayer player)) return;
        ctx.enqueueWork(() -> {
            CitySimData data = CitySimData.get(player.server);
            String dim = currentDim(player);
            if (!pkt.dim().equals(dim)) return;
            City city = data.getCity(pkt.cityId());
            if (city == null || !city.owner.equals(player.getUUID())) {
                msg(player, "message.citysim.city_not_found"); return;
            }
            // An empty selection is refused before the type is even looked at.
            if (pkt.chunks().length == 0) { msg(player, "message.citysim.nothing_selected"); return; }
            int type = pkt.btype();
            // Valid types are RESIDENCE to PARKING, matching the cost table and buildingName. Any
            // other type is dropped with no message.
            if (type < Building.RESIDENCE || type > Building.PARKING) return; // 未知建筑类型则忽略
            // 验证全部区块：己方领地 + 属本城 + 未被建筑
            Set<Long> seen = new HashSet<>();
            // Each chunk must be the player's claim, tagged to this city, and free of buildings.
            for (long packed : pkt.chunks()) {
                ChunkKey key = ChunkKey.of(dim, packed);
                Claim claim = data.getClaim(key);
                if (claim == null || !claim.owner.equals(player.getUUID()) || claim.cityId != city.id) {
                    msg(player, "message.citysim.not_my_city_land"); return;
                }
                // A chunk listed twice counts as built on by its first copy.
                if (data.hasBuildingAt(key) || !seen.add(packed)) { msg(player, "message.citysim.chunk_has_building"); return; }
            }
            // A house may cover only one chunk.
            if (type == Building.HOUSE && pkt.chunks().length > 1) {
                msg(player, "message.citysim.house_single_chunk"); return;
            }
            // 常驻居民招募：需工程部 + 已有 >4 常驻
            if (type == Building.HOUSE) {
                // Both checks read the city as it stands now. The engineering check comes first,
                // so a city lacking both hears only about engineering.
                if (!data.hasEngineering(city.id)) { msg(player, "message.citysim.need_engineering"); return; }
                if (city.residents <= CitySim.HOUSE_NEED_RESIDENTS) { msg(player, "message.citysim.need_residents", CitySim.HOUSE_NEED_RESIDENTS); return; }
            }
            // 住宅需要床：每个圈出的区块里至少要有 1 张床
            if (type == Building.RESIDENCE) {
                ServerLevel level = CityOperations.levelOf(player.server, dim);
                // When no level is found for dim, the bed check is skipped entirely, and capacity
                // later falls back to one bed per chunk.
                if (level != null) {
                    for (long packed : pkt.chunks()) {
                        ChunkKey key = ChunkKey.of(dim, packed);
                        int n = CityOperations.countBeds(level, key);
                        if (n <= 0) { msg(player, "message.citysim.need_bed"); return; }
                    }
                }
            }
            // 所有圈出的区块必须紧邻道路
            for (long packed : pkt.chunks()) {
                ChunkKey key = ChunkKey.of(dim, packed);
                // Every selected chunk is tested against RoadManager on its own, so one chunk away
                // from a road refuses the whole selection.
                if (!RoadManager.chunkNearRoad(key)) { msg(player, "message.citysim.need_road_nearby"); return; }
            }
            // The cost is per chunk. For example, 3 parking chunks cost 3 × 200 = 600, and a house
            // costs nothing.
            long perChunk = switch (type) {
                case Building.RESIDENCE -> CitySim.COST_RESIDENCE;
                case Building.PARKING -> CitySim.COST_PARKING;
                case Building.ENGINEERING -> CitySim.COST_ENGINEERING;
                case Building.HOUSE -> CitySim.COST_HOUSE; // 常驻通过招募产生，建造本身免费
                default -> 0L;
            };
            // A zero cost skips tryTake, so free building types never touch the balance.
            long cost = perChunk * pkt.chunks().length;
            // tryTake both checks and deducts; when it returns false the reply shows the full cost
            // against the balance.
            if (cost > 0 && !data.tryTake(player.getUUID(), cost)) {
                msg(player, "message.citysim.no_money", CitySim.money(cost),
                        CitySim.money(data.getBalance(player.getUUID()))); return;
            }
            int added = 0;
            // Timestamps come from the overworld's game time whatever dimension the building is
            // in, so all buildings share one clock.
            long now = player.server.overworld().getGameTime();
            for (long packed : pkt.chunks()) {
                ChunkKey key = ChunkKey.of(dim, packed);
                // One building is added per chunk, so a selection of n chunks yields n buildings
                // of the same type, each with its own id.
                Building b = data.addBuilding(city.id, type, key);
                if (type == Building.RESIDENCE) {
                    ServerLevel level = CityOperations.levelOf(player.server, dim);
                    int bedsIn = level != null ? CityOperations.countBeds(level, key) : 1;
                    // Capacity is the chunk's bed count clamped to the range 1..RES_CAP: 0 beds
                    // counts as 1, and any count above RES_CAP is cut to RES_CAP.
                    b.capacity = Math.max(1, Math.min(bedsIn, Building.RES_CAP));
                    // 交错开第一次吸引，避免所有住宅同时刷人
                    b.nextAttract = now + (long) (Math.random() * Building.ATTRACT_INTERVAL);
                } else if (type == Building.HOUSE) {
                    // 房子=招募常驻：12000 刻≈10 分钟后结束招募
                    b.recruitEnd = now + CitySim.RECRUIT_TICKS;
                }
                added++;
            }
            data.setDirty();
            // Houses get a recruitment-started reply. Other types report their name, chunk count
            // and total cost.
            if (type == Building.HOUSE) {
                msg(player, "message.citysim.house_started", city.name);
            } else {
                msg(player, "message.citysim.building_created",
                    buildingName(type), added, CitySim.money(cost));
            }
            broadcastSync(player.server);
        });
    }

    public static void handleGuideSeen(final GuideSeenPacket pkt, final IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer player)) return;
        ctx.enqueueWork(() -> {
            // The guide flag sits only in this player's own snapshot, so just this player is
            // resynced, not everyone.
            CitySimData.get(player.server).markGuideSeen(player.getUUID());
            sync(player); // 回推同步
        });
    }

    public static void handleCreateRoad(final CreateRoadPacket pkt, final IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer player)) return;
        ctx.enqueueWork(() -> {
            CitySimData data = CitySimData.get(player.server);
            String dim = currentDim(player);
            if (!pkt.dim().equals(dim)) return;
            City city = data.getCity(pkt.cityId());
            if (city == null || !city.owner.equals(player.getUUID())) {
                msg(player, "message.citysim.city_not_found"); return;
            }
            if (pkt.roads().isEmpty()) { msg(player, "message.citysim.nothing_selected"); return; }
            // totalBlocks sums all roads in the request, and the player is charged once for the
            // whole batch.
            long totalBlocks = 0;
            List<Road> parsed = new ArrayList<>();
            for (CreateRoadPacket.RoadSpec spec : pkt.roads()) {
                // Each road needs 2 to 64 points and a width of 2 or 3. Any bad road aborts the
                // whole request before money is taken, so no road in the batch is built.
                if (spec.points().length < 2 || spec.points().length > 64) {
                    msg(player, "message.citysim.road_invalid"); return;
                }
                if (spec.width() != 2 && spec.width() != 3) {
                    msg(player, "message.citysim.road_invalid"); return;
                }
                for (int i = 1; i < spec.points().length; i++) {
                    long a = spec.points()[i - 1], b = spec.points()[i];
                    // Consecutive points must share Road.x or Road.z, so each step is straight and
                    // a diagonal step is refused.
                    boolean horiz = Road.x(a) == Road.x(b);
                    boolean vert  = Road.z(a) == Road.z(b);
                    if (!horiz && !vert) {
                        msg(player, "message.citysim.road_must_be_straight"); return;
                    }
                    // Step length is the sum of absolute differences. A step whose Road.z values
                    // differ by 600 is refused, as is any step over 512.
                    if (Math.abs(Road.x(b) - Road.x(a)) + Math.abs(Road.z(b) - Road.z(a)) > 512) {
                        msg(player, "message.citysim.road_too_long"); return;
                    }
                }
                List<Long> pts = new ArrayList<>();
                for (long p : spec.points()) pts.add(p);
                // This Road, with id 0, is used to measure and check the request; the stored road
                // is created by addRoad only after payment.
                Road r = new Road(0, city.id, dim, spec.width(), pts);
                // The 2048-block cap applies to each road separately, not to the batch.
                if (r.totalBlocks() > 2048) {
                    msg(player, "message.citysim.road_too_long"); return;
                }
                // Every chunk under the road's cells must be the player's own land. The cells spread
                // across the direction of travel as RoadManager paves them: width 3 at x 10 gives 9..11.
                for (int[] s : r.segments()) {
                    boolean alongZ = s[0] == s[2] && s[1] != s[3], alongX = s[1] == s[3] && s[0] != s[2];
                    // For width 2, lo is -1 and hi is 0, so a road at x 10 covers 9..10. A segment
                    // whose ends match on both coordinates is widened on neither axis.
                    int lo = -r.width / 2, hi = r.width - 1 - r.width / 2;
                    int x0 = Math.min(s[0], s[2]) + (alongZ ? lo : 0), x1 = Math.max(s[0], s[2]) + (alongZ ? hi : 0);
                    int z0 = Math.min(s[1], s[3]) + (alongX ? lo : 0), z1 = Math.max(s[1], s[3]) + (alongX ? hi : 0);
                    // >> 4 turns block coordinates into chunk coordinates, flooring negatives: x
                    // -1 gives chunk -1, x 15 gives 0 and x 16 gives 1. Unlike buildings, these
                    // chunks need only be the player's claims, not tagged to this city.
                    for (int cx = x0 >> 4; cx <= x1 >> 4; cx++) {
                        for (int cz = z0 >> 4; cz <= z1 >> 4; cz++) {
                            Claim claim = data.getClaim(new ChunkKey(dim, cx, cz));
                            if (claim == null || !claim.owner.equals(player.getUUID())) {
                                msg(player, "message.citysim.not_owner"); return;
                            }
                        }
                    }
                }
                totalBlocks += r.totalBlocks();
                parsed.add(r);
            }
            // The cost is computed only after every road has passed. For example, 100 blocks at a
            // price p per block cost 100 × p.
            long cost = totalBlocks * RoadManager.PRICE_PER_BLOCK;
            if (!data.tryTake(player.getUUID(), cost)) {
                msg(player, "message.citysim.no_money", CitySim.money(cost),
                        CitySim.money(data.getBalance(player.getUUID()))); return;
            }
            // The level is looked up after charging. If it is missing, the cost is given back and
            // the request ends with no road and no message.
            ServerLevel level = CityOperations.levelOf(player.server, dim);
            if (level == null) { data.give(player.getUUID(), cost); return; }
            int built = 0;
            for (Road r : parsed) {
                // Each road is stored under a new id from addRoad and then placed in the world by
                // RoadManager.build, in request order.
                Road saved = data.addRoad(city.id, dim, r.width, r.points);
                RoadManager.build(level, saved);
                built++;
            }
            msg(player, "message.citysim.road_created", built, CitySim.money(cost));
            broadcastSync(player.server);
        });
    }

    /**
     * Gives the label used in the building_created reply; RESIDENCE and any unlisted type fall to
     * the default label.
     */
    private static String buildingName(int type) {
        return switch (type) {
            case Building.HOUSE -> "房子";
            case Building.ENGINEERING -> "小型工程部";
            case Building.PARKING -> "停车场";
            default -> "简陋居住所";
        };
    }
}
