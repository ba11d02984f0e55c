// Stand-in for Minecraft's Player: only what this mod calls. Keeps a name, an inventory (the selected hotbar slot is
// the main hand), abilities, item cooldowns and the chat lines it was sent (each also printed to stdout as
// "[chat] <text>" or "[actionbar] <text>"). Its attack and its use of an entity post Forge's events first; a passenger
// who holds the shift key gets off.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stat;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

public abstract class Player extends LivingEntity {
    private final String name;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private final List<String> chatLines = new ArrayList<>();
    public final InventoryMenu f_36095_;
    public AbstractContainerMenu f_36096_;

    public Player(Level level, UUID uuid, String name) {
        super(EntityType.f_20532_, level);
        this.m_20084_(uuid);
        this.name = name;
        this.f_36095_ = new InventoryMenu(inventory, level == null || !level.m_5776_(), this);
        this.f_36096_ = this.f_36095_;
    }

    public Inventory m_150109_() { return inventory; }

    public Abilities m_150110_() { return abilities; }

    public ItemCooldowns m_36335_() { return cooldowns; }

    @Override
    public Component m_7755_() { return Component.m_237113_(name); }

    @Override
    public String m_6302_() { return name; }

    /** displayClientMessage: kept as a chat line (or an action-bar line) and printed. */
    public void m_5661_(Component message, boolean actionBar) {
        String line = (actionBar ? "[actionbar] " : "[chat] ") + message.getString();
        chatLines.add(line);
        System.out.println(line);
    }

    /** The lines this player was sent, oldest first, as printed. */
    public List<String> getChatLines() { return chatLines; }

    public boolean m_7500_() { return abilities.f_35937_; }

    @Override
    public boolean m_5833_() { return false; }

    /** canUseGameMasterBlocks */
    public boolean m_36337_() { return abilities.f_35937_; }

    /** blockActionRestricted: a spectator or an adventure player may not break blocks. */
    public boolean m_36187_(Level level, BlockPos pos, GameType gameType) {
        // Adventure players are always restricted here; Minecraft lets one break a block named by
        // his held item's CanDestroy tag.
        return gameType == GameType.SPECTATOR || gameType == GameType.ADVENTURE;
    }

    public void m_36246_(Stat<?> stat) {
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        cooldowns.m_41518_();
    }

    /**
     * rideTick, the part a passenger player's tick begins with: on the server one who holds the shift key
     * (wantsToStopRiding) gets off (stopRiding, which posts EntityMountEvent) and his shift key is let go.
     */
    public void rideTick() {
        if (!m_9236_().m_5776_() && m_6047_() && m_20159_()) {
            m_8127_();
            m_20260_(false);
        }
    }

    /**
     * Eye height is 1.62 in every pose; Minecraft lowers it when crouching, swimming or sleeping.
     */
    @Override
    protected float m_6380_(Pose pose, EntityDimensions dimensions) { return 1.62F; }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) { return SoundEvents.PLAYER_HURT; }

    @Override
    protected SoundSource getSoundSource() { return SoundSource.PLAYERS; }

    /** attack: AttackEntityEvent (cancel: nothing), then the target is hurt by this player's attack damage. */
    public void attack(Entity target) {
        if (MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(this, target))) {
            return;
        }
        // This only does the base hurt; Minecraft also scales by attack cooldown and adds crits,
        // enchantment damage, knockback and sweeps.
        if (target.m_6097_() && !target.m_7313_(this)) {
            target.m_6469_(m_269291_().m_269075_(this), (float) m_21133_(Attributes.ATTACK_DAMAGE));
        }
    }

    /** interactOn: PlayerInteractEvent.EntityInteract (cancel: FAIL), then the entity's interact. */
    public InteractionResult interactOn(Entity entity, InteractionHand hand) {
        if (MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(this, hand, entity))) {
            return InteractionResult.FAIL;
        }
        return entity.interact(this, hand);
    }

    // ---- items in hand and armour come from the inventory ----

    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.m_36056_();
            case OFFHAND -> inventory.offhandItem();
            case FEET -> inventory.armorItem(0);
            case LEGS -> inventory.armorItem(1);
            case CHEST -> inventory.armorItem(2);
            case HEAD -> inventory.armorItem(3);
        };
    }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.m_6836_(inventory.f_35977_, stack);
            case OFFHAND -> inventory.setOffhandItem(stack);
            case FEET -> inventory.setArmorItem(0, stack);
            case LEGS -> inventory.setArmorItem(1, stack);
            case CHEST -> inventory.setArmorItem(2, stack);
            case HEAD -> inventory.setArmorItem(3, stack);
        }
    }

    /** drop: the stack as an item entity at the player; ItemTossEvent (cancel: nothing dropped, null). */
    @Nullable
    public ItemEntity m_36176_(ItemStack stack, boolean includeThrowerName) {
        if (stack.m_41619_()) {
            return null;
        }
        // No throw motion or pickup delay is set, unlike Minecraft, whose dropped items fly off
        // and wait 40 ticks.
        ItemEntity entity = new ItemEntity(m_9236_(), m_20185_(), m_20188_() - 0.3D, m_20189_(), stack);
        if (MinecraftForge.EVENT_BUS.post(new ItemTossEvent(entity, this))) {
            return null;
        }
        if (m_9236_() != null && !m_9236_().m_5776_()) {
            m_9236_().m_7967_(entity);
        }
        return entity;
    }

    /** On death the whole inventory drops, unless the keepInventory rule is on. */
    @Override
    protected void collectDeathDrops(List<ItemEntity> drops) {
        if (m_9236_().m_46469_().m_46207_(GameRules.f_46133_)) {
            return;
        }
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            if (!stack.m_41619_()) {
                drops.add(new ItemEntity(m_9236_(), m_20185_(), m_20188_() - 0.3D, m_20189_(), stack));
                inventory.m_6836_(slot, ItemStack.f_41583_);
            }
        }
    }
}
