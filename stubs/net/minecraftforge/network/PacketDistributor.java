// Stand-in for Forge's PacketDistributor: only what this mod calls. Targets are resolved over the running
// server's players when a message is sent.
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.server.ServerLifecycleHooks;

public class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>((player, all) -> List.of(player));
    /** The players tracking the entity (its level's tracker), and the entity itself when it is a player. */
    public static final PacketDistributor<Entity> TRACKING_ENTITY_AND_SELF = new PacketDistributor<>((entity, all) -> {
        List<ServerPlayer> out = new ArrayList<>();
        if (entity.m_9236_() instanceof ServerLevel level) {
            out.addAll(level.m_7726_().chunkMap.playersTracking(entity));
        }
        if (entity instanceof ServerPlayer self && all.contains(self)) {
            out.add(self);
        }
        return out;
    });
    public static final PacketDistributor<TargetPoint> NEAR = new PacketDistributor<>((point, all) -> {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer player : all) {
            if (player != point.excluded && player.m_9236_().m_46472_() == point.dim) {
                Vec3 pos = player.m_20182_();
                double dx = point.x - pos.f_82479_, dy = point.y - pos.f_82480_, dz = point.z - pos.f_82481_;
                if (dx * dx + dy * dy + dz * dz < point.r2) {
                    out.add(player);
                }
            }
        }
        return out;
    });

    private final BiFunction<T, List<ServerPlayer>, List<ServerPlayer>> resolver;

    private PacketDistributor(BiFunction<T, List<ServerPlayer>, List<ServerPlayer>> resolver) {
        this.resolver = resolver;
    }

    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(() -> {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            List<ServerPlayer> all = server == null ? List.of() : server.m_6846_().m_11314_();
            return resolver.apply(input.get(), all);
        });
    }

    public static class PacketTarget {
        private final Supplier<List<ServerPlayer>> players;

        PacketTarget(Supplier<List<ServerPlayer>> players) {
            this.players = players;
        }

        /**
         * Forge's PacketTarget sends a packet itself and lists no players; here the channel asks
         * it for the resolved players instead.
         */
        public List<ServerPlayer> getPlayers() { return players.get(); }
    }

    public static final class TargetPoint {
        private final ServerPlayer excluded;
        private final double x;
        private final double y;
        private final double z;
        private final double r2;
        private final ResourceKey<Level> dim;

        public TargetPoint(ServerPlayer excluded, double x, double y, double z, double r2, ResourceKey<Level> dim) {
            this.excluded = excluded;
            this.x = x;
            this.y = y;
            this.z = z;
            this.r2 = r2;
            this.dim = dim;
        }

        public static Supplier<TargetPoint> p(double x, double y, double z, double r, ResourceKey<Level> dim) {
            TargetPoint point = new TargetPoint(null, x, y, z, r * r, dim);
            return () -> point;
        }
    }
}
