/*
 * Server-to-client sync of vampire combat state: vampire and combat-mode flags, combo index,
 * attack cooldown and move lock, plus current and total cooldowns per skill slot. The skill arrays
 * are kept as fixed six-element copies indexed by slot number. The client applies the result
 * through VampireClientPacketHandlers.handleSyncVampireData.
 */
package com.sysaro.mod.network;

import com.sysaro.mod.client.network.VampireClientPacketHandlers;

import java.util.Arrays;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public final class S2CSyncVampireDataPacket {

    private final boolean vampire;
    private final boolean combatMode;
    private final int comboIndex;
    private final int attackCooldown;
    private final int attackMoveLockTicks;
    private final int[] skillCooldownTicks;
    private final int[] skillCooldownTotalTicks;

    public S2CSyncVampireDataPacket(boolean vampire,
                                    boolean combatMode,
                                    int comboIndex,
                                    int attackCooldown,
                                    int attackMoveLockTicks,
                                    int[] skillCooldownTicks,
                                    int[] skillCooldownTotalTicks) {
        this.vampire = vampire;
        this.combatMode = combatMode;
        this.comboIndex = comboIndex;
        this.attackCooldown = attackCooldown;
        this.attackMoveLockTicks = attackMoveLockTicks;
        // Copying through copySkillArray means the packet never holds the caller's array, and both
        // arrays are always six long, which encode relies on when it indexes slot 5.
        this.skillCooldownTicks = copySkillArray(skillCooldownTicks);
        this.skillCooldownTotalTicks = copySkillArray(skillCooldownTotalTicks);
    }

    public boolean vampire() { return vampire; }
    public boolean combatMode() { return combatMode; }
    public int comboIndex() { return comboIndex; }
    public int attackCooldown() { return attackCooldown; }
    public int attackMoveLockTicks() { return attackMoveLockTicks; }
    /**
     * The getters return copies, so callers cannot change the packet's arrays.
     */
    public int[] skillCooldownTicks() { return Arrays.copyOf(skillCooldownTicks, skillCooldownTicks.length); }
    public int[] skillCooldownTotalTicks() { return Arrays.copyOf(skillCooldownTotalTicks, skillCooldownTotalTicks.length); }

    public static void encode(S2CSyncVampireDataPacket packet, FriendlyByteBuf buffer) {
        buffer.writeBoolean(packet.vampire);
        buffer.writeBoolean(packet.combatMode);
        // The combo index, attack cooldown and move lock go out as full ints and are not clamped
        // on either side.
        buffer.writeInt(packet.comboIndex);
        buffer.writeInt(packet.attackCooldown);
        buffer.writeInt(packet.attackMoveLockTicks);
        // Only skill slots 1 to 5 are sent; index 0 is unused.
        for (int slot = 1; slot <= 5; slot++) {
            buffer.m_130130_(packet.skillCooldownTicks[slot]);
        }
        for (int slot = 1; slot <= 5; slot++) {
            buffer.m_130130_(packet.skillCooldownTotalTicks[slot]);
        }
    }

    public static S2CSyncVampireDataPacket decode(FriendlyByteBuf buffer) {
        boolean vampire = buffer.readBoolean();
        boolean combatMode = buffer.readBoolean();
        int comboIndex = buffer.readInt();
        int attackCooldown = buffer.readInt();
        int attackMoveLockTicks = buffer.readInt();
        // These arrays are sized six to match copySkillArray. Index 0 is never read from the
        // buffer and stays 0.
        int[] skillCooldownTicks = new int[6];
        int[] skillCooldownTotalTicks = new int[6];
        for (int slot = 1; slot <= 5; slot++) {
            skillCooldownTicks[slot] = Math.max(0, buffer.m_130242_());
        }
        for (int slot = 1; slot <= 5; slot++) {
            skillCooldownTotalTicks[slot] = Math.max(0, buffer.m_130242_());
        }
        return new S2CSyncVampireDataPacket(vampire, combatMode, comboIndex, attackCooldown, attackMoveLockTicks, skillCooldownTicks, skillCooldownTotalTicks);
    }

    public static void handle(S2CSyncVampireDataPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> VampireClientPacketHandlers.handleSyncVampireData(packet)
        ));
        context.setPacketHandled(true);
    }

    /**
     * Builds a six-element array from source. Null yields all zeros, shorter arrays leave the tail
     * at zero, longer ones are cut at six, and negative values are raised to zero. For example,
     * {0, 40, -5} gives {0, 40, 0, 0, 0, 0}.
     */
    private static int[] copySkillArray(int[] source) {
        int[] result = new int[6];
        if (source == null) {
            return result;
        }
        int length = Math.min(source.length, result.length);
        for (int index = 0; index < length; index++) {
            result[index] = Math.max(0, source[index]);
        }
        return result;
    }
}
