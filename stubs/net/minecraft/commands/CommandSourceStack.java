// Stand-in for Minecraft's CommandSourceStack: only what this mod calls. What the source is sent is printed as
// "[chat] <text>" and kept in its list.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    private final Entity entity;
    private final MinecraftServer server;
    private final int permissionLevel;
    private final List<Component> messages = new ArrayList<>();

    public CommandSourceStack(Entity entity, MinecraftServer server, int permissionLevel) {
        this.entity = entity;
        this.server = server;
        this.permissionLevel = permissionLevel;
    }

    public boolean m_6761_(int level) { return permissionLevel >= level; }

    public Entity m_81373_() { return entity; }

    public MinecraftServer m_81377_() { return server; }

    /**
     * The position is read from the entity on each call, or is the origin when there is none,
     * while the game's source keeps its own stored position.
     */
    public Vec3 m_81371_() { return entity == null ? Vec3.f_82478_ : entity.m_20182_(); }

    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) {
            return player;
        }
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    /**
     * The flag for operators is ignored and the message is only recorded and printed, while the
     * game also sends it to operators when the flag is set.
     */
    public void m_288197_(Supplier<Component> message, boolean broadcastToOps) {
        record(message.get());
    }

    public void m_81352_(Component message) {
        record(message);
    }

    private void record(Component message) {
        messages.add(message);
        System.out.println("[chat] " + message.getString());
    }

    public List<Component> messages() { return messages; }
}
