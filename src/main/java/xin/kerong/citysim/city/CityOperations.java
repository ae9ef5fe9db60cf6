/*
 * Drives the city simulation from the server tick. Every 20 ticks it moves each building through
 * the recruit, build and done states, and every 100 ticks it reconciles tagged villager entities
 * with the saved city data. Links between villagers and buildings or cities live only in entity
 * tags ("b:" or "c:" plus an id after the shared prefix), so cleanup and lookups search villagers
 * by tag. Helpers raise one shared sync flag, and the pass broadcasts once at the end.
 * HouseTemplate supplies the op list that build progress indexes into, and RoadManager supplies
 * the road tiles that residents walk to.
 */
package xin.kerong.citysim.city;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.entity.BedBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import xin.kerong.citysim.CitySim;
import xin.kerong.citysim.data.Building;
import xin.kerong.citysim.data.ChunkKey;
import xin.kerong.citysim.data.City;
import xin.kerong.citysim.data.CitySimData;
import xin.kerong.citysim.data.Claim;
import xin.kerong.citysim.data.Road;
import xin.kerong.citysim.network.ServerHandlers;

/**
 * 建设结算 + 建房建设 + 居民/村民维持。
 *  · tickBuildings()：招募期满开工 / 建设逐块推进 / 完工住宅入住
 *  · maintainVillagers()：每 100 tick，把城市同步为真实村民实体
 * 设计要点：低频、区块感知、硬上限、实体数量护栏。
 */
@EventBusSubscriber(modid = CitySim.MODID)
public final class CityOperations {

    /**
     * Every mod tag starts with this prefix; isCitysimMob and the "b:"/"c:" tags that bind a
     * villager to a building or city id are built from it.
     */
    private static final String TAG_PREFIX = "citysim:";
    private static final String TAG_RES = "citysim:res";          // 城市居民（不砍杀）
    private static final String TAG_BUILDER = "citysim:builder";   // 建造用临时工

    /**
     * Counts server tick events, not game time. It is static, so it keeps counting across servers
     * started in the same process.
     */
    private static int tickCounter = 0;
    /** The server whose road index is built; a new or restarted server rebuilds it. */
    private static MinecraftServer roadIndexServer = null;

    private CityOperations() {}

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        long now = server.overworld().getGameTime();
        // The counter is bumped on every event, but work runs only on multiples of 20, so the
        // villager pass at multiples of 100 runs on every fifth processed pass.
        if (++tickCounter % 20 != 0) return; // 1 秒一次
        CitySimData data = CitySimData.get(server);
        // The road index is built on each server's first processed pass, before any building or
        // villager logic reads it.
        if (roadIndexServer != server) { roadIndexServer = server; data.rebuildRoadIndex(server); }
        // The one-element array lets each helper raise the flag, and the broadcast then happens at
        // most once per pass however many buildings changed.
        boolean[] sync = {false};

        tickBuildings(server, data, now, sync);
        if (tickCounter % 100 == 0) maintainVillagers(server, data, sync);

        if (sync[0]) ServerHandlers.broadcastSync(server);
    }

    // ============ 建设推进 ============
    private static void tickBuildings(MinecraftServer server, CitySimData data, long now, boolean[] sync) {
        // Iterates a copy because removeBuildingCascade deletes from the live map during the loop.
        for (Building b : new ArrayList<>(data.getBuildings().values())) {
            Claim claim = data.getClaim(b.chunk);
            // A claim that is gone or now held by another city drops the building, its workers and
            // its share of residents in one step.
            if (claim == null || claim.cityId != b.cityId) { // 土地易主 → 建筑失效
                removeBuildingCascade(server, data, b);
                sync[0] = true;
                continue;
            }
            // Buildings in a dimension that cannot be resolved are left as they are rather than
            // removed.
            ServerLevel level = levelOf(server, b.chunk.dim());
            if (level == null) continue;
            // 未加载区块：中心区块没载入就跳过，避免强制加载整片方格导致卡顿
            BlockPos center = BlockPos.containing(b.chunk.x() * 16 + 8, 64, b.chunk.z() * 16 + 8);
            switch (b.state) {
                case Building.ST_RECRUIT -> {
                    // Recruitment ends only when the time has passed and the centre chunk is also
                    // loaded, so an expired timer waits for a load.
                    if (now >= b.recruitEnd && level.hasChunkAt(center)) { startBuild(level, b); sync[0] = true; }
                }
                case Building.ST_BUILD -> {
                    // 每次结算推进一块，与游戏时间无关
                    if (level.hasChunkAt(center)) buildTick(server, level, data, b, sync);
                }
                case Building.ST_DONE -> {
                    // Finished buildings are processed whether or not their chunk is loaded;
                    // attractionTick checks loading only before recounting beds.
                    attractionTick(level, data, b, now, sync);
                }
                default -> {}
            }
        }
    }

    /** 完工住宅的吸引逻辑：按概率增加入住人数。 */
    private static void attractionTick(ServerLevel level, CitySimData data, Building b, long now, boolean[] sync) {
        // 住宅 -> 成员转居民（村民人口 / 床位）
        if (b.isResidence() && b.capacity > 0 && b.occupancy < b.capacity) {
            // The first visit schedules a random offset within one interval, so residences
            // finished together don't all roll on the same pass.
            if (b.nextAttract == 0L) b.nextAttract = now + (long)(level.random.nextDouble() * Building.ATTRACT_INTERVAL);
            if (now < b.nextAttract) return;
            // Later rolls wait a full interval plus 0–199 ticks of jitter. Because passes run
            // every 20 ticks, the real delay rounds up to the next pass.
            b.nextAttract = now + Building.ATTRACT_INTERVAL + level.random.nextInt(200);
            // Only a simple residence is recalibrated from real beds, capped at 8. Occupancy is
            // clipped so it never exceeds the new capacity. An unloaded chunk would count no beds,
            // so it waits.
            if (b.type == Building.RESIDENCE && level.hasChunk(b.chunk.x(), b.chunk.z()) && ++b.bedRefresh >= 4) { // 每 4 次校准一次真实床位
                b.bedRefresh = 0;
                b.capacity = Math.min(countBeds(level, b.chunk), Building.RES_CAP);
                b.occupancy = Math.min(b.occupancy, b.capacity);
                data.setDirty();
            }
            // Capacity is checked again because the recount may have lowered it to the current
            // occupancy. At most one resident is added per roll.
            if (b.capacity > b.occupancy && level.random.nextDouble() < b.attractChance()) {
                b.occupancy++;
                data.setDirty();
                data.recomputeResidents(b.cityId);
                sync[0] = true;
            }
            return;
        }
    }

    private static void startBuild(ServerLevel level, Building b) {
        b.state = Building.ST_BUILD;
        // floorY is stored so buildTick can regenerate the op list against it each pass; progress
        // is an index into that list.
        b.floorY = HouseTemplate.floorYOf(level, b.chunk.x(), b.chunk.z());
        // totalBlocks is the op list length, 436 for this template, not the number of blocks that
        // end up changed.
        b.totalBlocks = HouseTemplate.generate(level, b.chunk.x(), b.chunk.z(), b.floorY).size();
        b.progress = 0;
        // 招工：在方格四角召出 4 名带标签的临时工（NoAI，单纯建造动画）
        int cx = b.chunk.x() * 16 + 8, cz = b.chunk.z() * 16 + 8;
        // Offsets of ±6 on x and ±5 on z put the posts just outside the house, which spans ±4 by
        // ±3 around the centre.
        int[][] posts = {{-6, -5}, {6, -5}, {-6, 5}, {6, 5}};
        for (int[] p : posts) {
            int x = cx + p[0], z = cz + p[1];
            // The +1 stands the worker on top of the surface block.
            int y = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) + 1;
            var v = EntityType.VILLAGER.create(level);
            if (v != null) {
                v.moveTo(x + 0.5, y, z + 0.5, 0, 0);
                v.setNoAi(true);
                v.setPersistenceRequired();
                v.addTag(TAG_BUILDER);
                // This id tag is how animateBuilder, finishBuild and the cleanup passes find these
                // workers again.
                v.addTag(TAG_PREFIX + "b:" + b.id); // 绑定到这栋建筑
                level.addFreshEntity(v);
            }
        }
    }

    /** 每次推进一块；已是空气的清场 op 一次跳过多个以减少次数。 */
    private static void buildTick(MinecraftServer server, ServerLevel level, CitySimData data, Building b, boolean[] sync) {
        // The list is rebuilt from the template on every pass instead of being stored; only the
        // index persists between passes.
        List<HouseTemplate.Op> ops = HouseTemplate.generate(level, b.chunk.x(), b.chunk.z(), b.floorY);
        // 跳过已是空气的清场操作
        while (b.progress < ops.size()) {
            HouseTemplate.Op op = ops.get(b.progress);
            if (op.clearOnly() && level.getBlockState(op.pos()).isAir()) b.progress++;
            else break;
        }
        if (b.progress >= ops.size()) { finishBuild(server, level, b, sync); return; }
        HouseTemplate.Op op = ops.get(b.progress);
        BlockState prev = level.getBlockState(op.pos());
        // Block states are shared instances, so an identity check matches equal states. A matching
        // non-clear op counts as done without placing or animating.
        if (!op.clearOnly() && prev == op.state()) { b.progress++; } // 已是目标 → 直接记完成
        else { level.setBlockAndUpdate(op.pos(), op.state()); b.progress++; animateBuilder(level, b, op.pos()); }
        data.setDirty();
        // Completion is checked again after the step, so the last op finishes the building in the
        // same pass.
        if (b.progress >= ops.size()) finishBuild(server, level, b, sync);
        else sync[0] = true;
    }

    /** 让一个绑定到此建筑的临时工转向正在建造的方块并挥手。 */
    private static void animateBuilder(ServerLevel level, Building b, BlockPos target) {
        var builders = new ArrayList<Villager>();
        for (Villager v : level.getEntities(EntityType.VILLAGER,
                e -> e.getTags().contains(TAG_PREFIX + "b:" + b.id))) builders.add(v);
        if (builders.isEmpty()) return;
        // Workers take turns by progress modulo their count. For example, progress 6 with 4
        // workers picks the third one in search order.
        Villager v = builders.get(b.progress % builders.size());
        // 面向目标并挥手
        double dx = target.getX() + .5 - v.getX(), dz = target.getZ() + .5 - v.getZ();
        // Converts the offset to Minecraft yaw, where 0 faces +z. A target due east (dx>0, dz=0)
        // gives -90°.
        v.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
        v.setYHeadRot(v.getYRot());
        v.swing(InteractionHand.MAIN_HAND, true);
    }

    private static void finishBuild(MinecraftServer server, ServerLevel level, Building b, boolean[] sync) {
        // 泯去所有临时工
        for (Villager v : new ArrayList<>(level.getEntities(EntityType.VILLAGER,
                e -> e.getTags().contains(TAG_PREFIX + "b:" + b.id)))) v.discard();
        b.state = Building.ST_DONE;
        // For simple residences, later bed calibration may lower this.
        b.capacity = Building.HOUSE_CAP; // 完工：8 床位
        // Occupancy restarts at zero, so residents arrive only through attractionTick.
        b.occupancy = 0;
        CitySimData data = CitySimData.get(server);
        data.setDirty();
        data.recomputeResidents(b.cityId);
        sync[0] = true;
    }

    private static void removeBuildingCascade(MinecraftServer server, CitySimData data, Building b) {
        // The data entry goes first, so the villager pass also treats any leftover workers as
        // orphans. recomputeResidents then runs on the updated set.
        data.removeBuilding(b.id);
        for (ServerLevel lvl : server.getAllLevels()) {
            for (Villager v : new ArrayList<>(lvl.getEntities(EntityType.VILLAGER,
                    e -> e.getTags().contains(TAG_PREFIX + "b:" + b.id)))) v.discard();
        }
        data.recomputeResidents(b.cityId);
    }

    /** 数某区块方格内床数（低频校准用）。遍历方块实体，避免 3D 空气扫描。 */
    public static int countBeds(ServerLevel level, ChunkKey chunk) {
        // Returns 0 for an unloaded chunk instead of loading it. Otherwise it counts every bed
        // head in the whole chunk column, not just those inside the house.
        if (!level.hasChunk(chunk.x(), chunk.z())) return 0;
        int n = 0;
        // Both halves of a bed hold a block entity, so only the head is counted.
        for (BlockEntity be : level.getChunk(chunk.x(), chunk.z()).getBlockEntities().values())
            if (be instanceof BedBlockEntity && be.getBlockState().getValue(BedBlock.PART) == BedPart.HEAD) n++;
        return n;
    }

    // ============ 村民维持（居民 + 护栏） ============
    private static void maintainVillagers(MinecraftServer server, CitySimData data, boolean[] sync) {
        // 绑定到已失效建筑/城市的村民先清掉
        for (ServerLevel level : server.getAllLevels()) {
            // The copy allows discarding while iterating. Every villager with any citysim tag is
            // checked, builders and residents alike.
            for (Villager v : new ArrayList<>(level.getEntities(EntityType.VILLAGER, CityOperations::isCitysimMob))) {
                for (String tag : v.getTags()) {
                    // "citysim:builder" does not match this prefix, since the character after "b"
                    // is "u" rather than a colon.
                    if (tag.startsWith(TAG_PREFIX + "b:")) {
                        // The id is the text after the prefix; for example, "citysim:b:12" gives
                        // 12. A villager whose building or city is gone is discarded.
                        int id = Integer.parseInt(tag.substring((TAG_PREFIX + "b:").length()));
                        if (data.getBuilding(id) == null) v.discard();
                    } else if (tag.startsWith(TAG_PREFIX + "c:")) {
                        int id = Integer.parseInt(tag.substring((TAG_PREFIX + "c:").length()));
                        if (data.getCity(id) == null) v.discard();
                    }
                }
            }
        }
        // Every city is reconciled on each villager pass, even one that has no residences left.
        for (City city : data.getCities().values()) maintainCityVillagers(server, data, city);
    }

    /** 维持一个城市的居民：有成员才有人口、跟着道路走。 */
    private static void maintainCityVillagers(MinecraftServer server, CitySimData data, City city) {
        // 1) 找已完工、有成员的住宅（居民出入口锚点）
        var residences = new ArrayList<Building>();
        for (Building b : data.buildingsOfCity(city.id)) {
            // Only finished residences with occupants serve as spawn anchors and as the source of
            // the home dimension.
            if (b.isResidence() && b.state == Building.ST_DONE && b.occupancy > 0) residences.add(b);
        }
        // 2) 已有居民实体
        var mine = new ArrayList<Villager>();
        // Collects this city's villagers from every level, leaving out builders even when they
        // carry the city tag.
        for (ServerLevel lvl : server.getAllLevels())
            for (Villager v : lvl.getEntities(EntityType.VILLAGER,
                    e -> e.getTags().contains(TAG_PREFIX + "c:" + city.id) && !e.getTags().contains(TAG_BUILDER)))
                mine.add(v);
        // 3) 未铺路：所有人都该“消失”（按住宅维度或居民所在维度判断）
        String homeDim = residences.isEmpty() ? (mine.isEmpty() ? null : mine.get(0).level().dimension().location().toString())
                : residences.get(0).chunk.dim();
        // When homeDim is null (no residences and no villagers), the road check is skipped.
        if (homeDim != null && !RoadManager.hasAnyRoad(homeDim)) {
            for (Villager v : mine) v.discard();
            return;
        }
        // 4) 目标人口（随居民数上升，封顶 25）
        int target = targetVillagers(city.residents);
        // A city with zero residents has all of its villagers removed at once.
        if (target <= 0) { for (Villager v : mine) v.discard(); return; }
        // At most one villager is spawned per pass. Removal waits until the count exceeds the
        // target by more than 4 and then drops one per pass; for example, target 10 keeps up to
        // 14.
        if (mine.size() < target && !residences.isEmpty()) spawnResident(server, data, city, residences, mine.size());
        else if (mine.size() > target + 4) mine.get(mine.size() - 1).discard(); // 滞回

        // 5) AI：无目标的居民走向最近道路随机行走
        for (Villager v : mine) {
            ServerLevel lvl = (ServerLevel) v.level();
            String dim = lvl.dimension().location().toString();
            int vx = Mth.floor(v.getX()), vz = Mth.floor(v.getZ());
            // Long.MIN_VALUE is treated as "no road found", so onRoad is true whenever any road
            // was found.
            long near = RoadManager.nearestRoad(dim, vx, vz);
            boolean onRoad = near != Long.MIN_VALUE;
            // 不在道路上就走向最近路面；已在路上且空闲就随机逛一格
            if (!onRoad) {
                // A random road within 48 blocks is preferred over the nearest one so walkers
                // spread out; the nearest road is the fallback.
                long rp = RoadManager.randomRoadNear(dim, vx, vz, 48, lvl.random);
                if (rp == Long.MIN_VALUE) rp = near;
                if (rp != Long.MIN_VALUE) {
                    int rx = Road.x(rp), rz = Road.z(rp);
                    // 随机偏移 ±4 格，避免齐步走成一列
                    int ox = lvl.random.nextInt(9) - 4, oz = lvl.random.nextInt(9) - 4;
                    // Skips this villager when the offset column's chunk isn't loaded, so
                    // getHeight is only asked about loaded chunks.
                    if (!lvl.hasChunk((rx + ox) >> 4, (rz + oz) >> 4)) continue;
                    int y = lvl.getHeight(Heightmap.Types.WORLD_SURFACE, rx + ox, rz + oz);
                    // A villager more than 64 blocks from the road point on either axis is
                    // teleported to the offset spot. The path target is the road point itself.
                    if (Math.abs(v.getX() - rx) > 64 || Math.abs(v.getZ() - rz) > 64) v.teleportTo(rx + ox + .5, y, rz + oz + .5);
                    v.getNavigation().moveTo(rx + .5, y, rz + .5, 0.6D);
                }
            } else if (v.getNavigation().isDone() && lvl.random.nextFloat() < 0.6f) {
                long rp = RoadManager.randomRoadNear(dim, vx, vz, 32, lvl.random);
                if (rp != Long.MIN_VALUE) {
                    int rx = Road.x(rp), rz = Road.z(rp);
                    if (!lvl.hasChunk(rx >> 4, rz >> 4)) continue;
                    int y = lvl.getHeight(Heightmap.Types.WORLD_SURFACE, rx, rz);
                    v.getNavigation().moveTo(rx + .5, y, rz + .5, 0.5D);
                }
            }
        }
        // 6) 区块硬上限 ≤10：超出的多余居民丢弃
        Map<Long, Integer> perChunk = new HashMap<>();
        for (Villager v : mine) {
            // Packs chunk x into the high 32 bits and chunk z into the low 32. The mask stops a
            // negative z from overwriting x; for example, block x=-5 gives chunk -1.
            long key = (((long) (Mth.floor(v.getX()) >> 4)) << 32) | (Mth.floor(v.getZ()) >> 4 & 0xffffffffL);
            int n = perChunk.merge(key, 1, Integer::sum);
            // Counting follows list order, so the eleventh and later villagers found in one chunk
            // are discarded.
            if (n > 10) v.discard();
        }
    }

    /**
     * Compares squared distance to each residence centre using the villager's own y, so height is
     * ignored. Returns null for an empty list.
     */
    private static Building nearestResidence(List<Building> residences, Villager v) {
        Building best = null;
        double bestD = Double.MAX_VALUE;
        for (Building b : residences) {
            double d = v.distanceToSqr(b.chunk.x() * 16 + 8.0, v.getY(), b.chunk.z() * 16 + 8.0);
            if (d < bestD) { bestD = d; best = b; }
        }
        return best;
    }

    private static void spawnResident(MinecraftServer server, CitySimData data, City city, List<Building> residences, int current) {
        // 随机取一个住宅锚点，在其附近道路出一人（避免枚举全图）
        Building anchor = residences.get(server.overworld().random.nextInt(residences.size()));
        ServerLevel level = levelOf(server, anchor.chunk.dim());
        if (level == null) return;
        String dim = level.dimension().location().toString();
        // If there is no road within 24 blocks of the anchor centre, nothing spawns this pass.
        long rp = RoadManager.randomRoadNear(dim, anchor.chunk.x() * 16 + 8, anchor.chunk.z() * 16 + 8, 24, level.random);
        if (rp == Long.MIN_VALUE) return;
        // The offset is -5..5 on each axis around the road tile.
        int ox = level.random.nextInt(11) - 5, oz = level.random.nextInt(11) - 5;
        int x = Road.x(rp) + ox, z = Road.z(rp) + oz;
        if (!level.hasChunk(x >> 4, z >> 4)) return;
        int y = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
        // A surface height at the world floor means an empty column, so nothing is spawned there.
        if (y <= level.getMinBuildHeight()) return;
        // 区块点不存在，虚无环境（y 落到底）就不召唤
        // 区块居民上限护栏：若此随机区块已≥10 直接放弃
        AABB box = new AABB(x - 8, level.getMinBuildHeight(), z - 8, x + 24, level.getMaxBuildHeight(), z + 24);
        int inChunk = 0;
        for (Villager ignored : level.getEntities(EntityType.VILLAGER, box,
                e -> e.getTags().contains(TAG_PREFIX + "c:" + city.id) && !e.getTags().contains(TAG_BUILDER))) inChunk++;
        if (inChunk >= 10) return;
        var v = EntityType.VILLAGER.create(level);
        if (v == null) return;
        v.moveTo(x + .5, y, z + .5, level.random.nextFloat() * 360, 0);
        v.setPersistenceRequired();
        v.addTag(TAG_RES);
        v.addTag(TAG_PREFIX + "c:" + city.id);
        level.addFreshEntity(v);
        // The first path target is the road tile itself, at the height of the offset spawn column.
        v.getNavigation().moveTo(Road.x(rp) + .5, y, Road.z(rp) + .5, 0.6D);
    }

    /** 目标村民数：成员数相关单调上升，超过20成员后放缓，设定人口上限。 */
    public static int targetVillagers(int residents) {
        if (residents <= 0) return 0;
        // Half the residents, rounded up, up to 20; beyond that, 10 plus 15% of the excess,
        // rounded up. So 7 gives 4, 20 gives 10 and 40 gives 13, and the cap of 25 is first
        // reached at 114.
        int t = residents <= 20 ? (residents + 1) / 2 : 10 + (int) Math.ceil((residents - 20) * 0.15);
        return Math.min(25, t);
    }

    private static boolean isCitysimMob(Villager v) {
        // Any tag with the citysim prefix qualifies, including the res and builder tags.
        for (String tag : v.getTags()) if (tag.startsWith(TAG_PREFIX)) return true;
        return false;
    }

    // ============ 维度解析 ============
    public static ServerLevel levelOf(MinecraftServer server, String dim) {
        // A string that isn't a valid resource location, or a dimension the server doesn't have,
        // yields null; callers then skip that building or spawn.
        ResourceLocation rl = ResourceLocation.tryParse(dim);
        if (rl == null) return null;
        return server.getLevel(ResourceKey.create(Registries.DIMENSION, rl));
    }

    /** OP 命令：把待建筑立即开工。cityName 非空则只建该城。 */
    public static int buildNow(MinecraftServer server, String cityName) {
        CitySimData data = CitySimData.get(server);
        long now = server.overworld().getGameTime();
        int n = 0;
        for (Building b : data.getBuildings().values()) {
            City city = data.getCity(b.cityId);
            if (city == null) continue;
            // The name match ignores case, and a null name applies to every city. Buildings whose
            // city no longer exists are skipped.
            if (cityName != null && !city.name.equalsIgnoreCase(cityName)) continue;
            // Only houses still recruiting are affected. They start on the next pass
            // that finds their centre chunk loaded.
            if (b.type == Building.HOUSE && b.state == Building.ST_RECRUIT) { b.recruitEnd = now; n++; }
        }
        if (n > 0) data.setDirty();
        // Returns how many houses were moved forward, and marks the data dirty only when there was
        // at least one.
        return n;
    }
}
