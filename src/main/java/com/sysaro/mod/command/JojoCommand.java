/*
 * Registers the /jojo command tree for sources at permission level 2, with stand and race
 * subcommands that give or remove by target selector. Give handlers resolve the typed id, apply it
 * to every target, message each player and report the count. Remove handlers count only targets
 * whose removal succeeded. Granting Tusk also grants the Spin race and fully unlocks both, and the
 * combat-mode flag is saved before the grant and restored after it.
 */
package com.sysaro.mod.command;

import com.sysaro.mod.combat.CombatModeData;
import com.sysaro.mod.race.RaceManager;
import com.sysaro.mod.race.RaceType;
import com.sysaro.mod.spin.SpinManager;
import com.sysaro.mod.stand.StandManager;
import com.sysaro.mod.stand.StandType;
import com.sysaro.mod.stand.tusk.TuskManager;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jojo", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class JojoCommand {
    private JojoCommand() {
    }

    /**
     * Called through the class-level EventBusSubscriber when the server registers commands. The
     * whole tree is added with one register call.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        dispatcher.register(root());
    }

    /**
     * Permission level 2 is checked once at the root, so it covers every subcommand.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> root() {
        return Commands.m_82127_("jojo")
                .requires(source -> source.m_6761_(2))
                .then(standCommands())
                .then(raceCommands());
    }

    /**
     * The tree is "stand give <targets> <stand>" and "stand remove [targets]". The stand argument
     * is one word and suggestions list every StandType id, but any word is accepted here;
     * giveStand validates it later.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> standCommands() {
        return Commands.m_82127_("stand")
                .then(Commands.m_82127_("give")
                        .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                .then(Commands.m_82129_("stand", StringArgumentType.word())
                                        .suggests((context, builder) -> {
                                            for (StandType type : StandType.values()) {
                                                builder.suggest(type.id());
                                            }
                                            return builder.buildFuture();
                                        })
                                        .executes(context -> giveStand(
                                                context.getSource(),
                                                EntityArgument.m_91477_(context, "targets"),
                                                StringArgumentType.getString(context, "stand")
                                        )))))
                .then(Commands.m_82127_("remove")
                        .executes(context -> removeStand(context.getSource(), List.of(context.getSource().m_81375_())))
                        .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                .executes(context -> removeStand(context.getSource(), EntityArgument.m_91477_(context, "targets")))));
    }

    /**
     * Mirrors standCommands but uses race ids, and the bare remove form also acts on the command's
     * own player.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> raceCommands() {
        return Commands.m_82127_("race")
                .then(Commands.m_82127_("give")
                        .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                .then(Commands.m_82129_("race", StringArgumentType.word())
                                        .suggests((context, builder) -> {
                                            for (RaceType type : RaceType.values()) {
                                                builder.suggest(type.id());
                                            }
                                            return builder.buildFuture();
                                        })
                                        .executes(context -> giveRace(
                                                context.getSource(),
                                                EntityArgument.m_91477_(context, "targets"),
                                                StringArgumentType.getString(context, "race")
                                        )))))
                .then(Commands.m_82127_("remove")
                        .executes(context -> removeRace(context.getSource(), List.of(context.getSource().m_81375_())))
                        .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                .executes(context -> removeRace(context.getSource(), EntityArgument.m_91477_(context, "targets")))));
    }

    /**
     * Returns the number of players configured, which becomes the command result. An unknown id
     * sends an error listing the valid ids and returns 0 without touching any target.
     */
    private static int giveStand(CommandSourceStack source, Collection<ServerPlayer> targets, String standId) {
        StandType type = StandType.byId(standId).orElse(null);
        if (type == null) {
            source.m_81352_(Component.m_237113_("Unknown Stand: " + standId + " (available: " + standIdList() + ")"));
            return 0;
        }

        int configured = 0;
        for (ServerPlayer target : targets) {
            // The flag is captured before any grant and written back afterwards, so whatever the
            // grant calls do to it, the player keeps the combat state they had before.
            boolean combatModeBeforeGrant = CombatModeData.isCombatMode(target);
            // For Tusk, the Spin race and its full unlock are applied before the Stand grant, and
            // Tusk's own full unlock comes after it. Keep this order when changing Tusk setup.
            if (type == StandType.TUSK) {
                RaceManager.grantRace(target, RaceType.SPIN);
                SpinManager.configureFullyUnlockedForCommand(target);
            }
            StandManager.grantStand(target, type);
            if (type == StandType.TUSK) {
                TuskManager.configureFullyUnlockedForCommand(target);
            }
            CombatModeData.setCombatMode(target, combatModeBeforeGrant);
            // The client is synced once per target, after all changes including the restored
            // combat flag.
            StandManager.syncClientPowerState(target);
            configured++;
            target.m_5661_(Component.m_237113_("An administrator granted you the Stand \"" + type.displayName() + "\"."), false);
        }

        // The counter is copied into an effectively final local because the lambda below cannot
        // capture the variable the loop modified.
        int finalConfigured = configured;
        source.m_288197_(() -> Component.m_237113_("Granted " + type.displayName() + " to " + finalConfigured + " player(s)."), true);
        return configured;
    }

    /**
     * Only targets whose revoke returned true are counted and messaged, so players with no Stand
     * get no message, and the feedback reports removed versus requested.
     */
    private static int removeStand(CommandSourceStack source, Collection<ServerPlayer> targets) {
        int removed = 0;
        for (ServerPlayer target : targets) {
            if (StandManager.revokeStand(target)) {
                removed++;
                target.m_5661_(Component.m_237113_("Your Stand has been removed."), false);
            }
        }
        int finalRemoved = removed;
        source.m_288197_(() -> Component.m_237113_("Removed Stands from " + finalRemoved + " of " + targets.size() + " requested player(s)."), true);
        return removed;
    }

    /**
     * Unlike giveStand, this does not save or restore combat mode. A Spin race granted here is
     * fully unlocked, as on the Tusk path.
     */
    private static int giveRace(CommandSourceStack source, Collection<ServerPlayer> targets, String raceId) {
        RaceType race = RaceType.byId(raceId).orElse(null);
        if (race == null) {
            source.m_81352_(Component.m_237113_("Unknown race: " + raceId + " (available: " + raceIdList() + ")"));
            return 0;
        }

        int configured = 0;
        for (ServerPlayer target : targets) {
            RaceManager.grantRace(target, race);
            if (race == RaceType.SPIN) {
                SpinManager.configureFullyUnlockedForCommand(target);
            }
            configured++;
            target.m_5661_(Component.m_237113_("An administrator set your race to " + race.displayName() + "."), false);
        }

        int finalConfigured = configured;
        source.m_288197_(() -> Component.m_237113_("Set race to " + race.displayName() + " for " + finalConfigured + " player(s)."), true);
        return configured;
    }

    /**
     * Counts the same way as removeStand: only successful removals are messaged and counted.
     */
    private static int removeRace(CommandSourceStack source, Collection<ServerPlayer> targets) {
        int removed = 0;
        for (ServerPlayer target : targets) {
            if (RaceManager.removeRace(target)) {
                removed++;
                target.m_5661_(Component.m_237113_("An administrator removed your race."), false);
            }
        }

        int finalRemoved = removed;
        source.m_288197_(() -> Component.m_237113_("Removed races from " + finalRemoved + " of " + targets.size() + " requested player(s)."), true);
        return removed;
    }

    /**
     * Builds the "id=display name" list shown in unknown-id errors, in enum declaration order. For
     * two types it reads "a=A, b=B".
     */
    private static String standIdList() {
        return Arrays.stream(StandType.values())
                .map(type -> type.id() + "=" + type.displayName())
                .collect(Collectors.joining(", "));
    }

    /**
     * Same format as standIdList, built from RaceType values.
     */
    private static String raceIdList() {
        return Arrays.stream(RaceType.values())
                .map(type -> type.id() + "=" + type.displayName())
                .collect(Collectors.joining(", "));
    }
}
