package com.sysaro.mod;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.fml.loading.DevLauncher;

/**
 * The game the tests run in: the stand-in launcher, started once per JVM as the real game is, with
 * JojoMod constructed and Dev joined. Tests that need a clean player join one of their own.
 */
public final class JojoTestHost {
    private JojoTestHost() {
    }

    public static DevLauncher game() {
        return DevLauncher.start();
    }

    /** The server twin of the player the client sees. */
    public static ServerPlayer dev() {
        return game().player;
    }

    /** A new operator on the server, logged in as the game does it. */
    public static ServerPlayer join(String name) {
        DevLauncher game = game();
        ServerPlayer player = new ServerPlayer(game.server, game.level,
                UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name);
        game.server.m_6846_().placeNewPlayer(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    public static void leave(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        game().server.m_6846_().remove(player);
    }

    /** A chat line typed by the player, with operator rights. */
    public static int command(ServerPlayer player, String line) {
        return game().commands.m_230957_(new CommandSourceStack(player, game().server, 4), line);
    }

    public static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            game().tick();
        }
    }
}
