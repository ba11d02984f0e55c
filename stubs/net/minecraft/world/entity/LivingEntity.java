// Stand-in for Minecraft's LivingEntity: only what this mod calls. Keeps health, attributes, effects, equipment and
// the item in use; hurt posts Forge's attack, hurt, damage and death events and lowers health in outline (no armour);
// knockback posts LivingKnockBackEvent; a hit plays the hurt sound at the entity; a dead entity is removed 20 ticks
// after death (players stay for respawn). Each tick, where it is moved (isControlledByLocalInstance) and not a
// passenger, it travels by its input and motion with gravity, drag and friction; a jump posts LivingJumpEvent and a
// landing LivingFallEvent before the fall damage; then its body turns toward its movement and its yaw.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;

public abstract class LivingEntity extends Entity {
    public float f_20883_;
    public float f_20884_;
    public float f_20885_;
    public float f_20886_;
    public int f_20916_;
    public int f_20917_;
    public int f_20919_;
    /** The strafe and forward impulses and the jump key (a player's client input; zero for the rest). */
    public float xxa, zza;
    public boolean jumping;

    private final Map<Attribute, AttributeInstance> attributes;
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float lastHurt;
    private boolean dead;
    private ItemStack useItem = ItemStack.f_41583_;
    private int useItemRemaining;
    private InteractionHand usedItemHand = InteractionHand.MAIN_HAND;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier supplier = DefaultAttributes.m_22297_(type);
        this.attributes = (supplier != null ? supplier : m_21183_().m_22265_()).createInstances();
        this.health = m_21233_();
    }

    /** createLivingAttributes */
    public static AttributeSupplier.Builder m_21183_() {
        return AttributeSupplier.m_22244_()
                .m_22266_(Attributes.f_22276_)
                .m_22266_(Attributes.f_22278_)
                .m_22266_(Attributes.f_22279_);
    }

    @Override
    protected void m_8097_() {
    }

    @Override
    public void m_7378_(CompoundTag tag) {
    }

    @Override
    public void m_7380_(CompoundTag tag) {
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() { return null; }

    /** tick: burning, hurt and invulnerability timers, effects, the item in use, movement, the body's turn, death. */
    @Override
    public void m_8119_() {
        f_20884_ = f_20883_;
        f_20886_ = f_20885_;
        super.m_8119_();
        if (f_20916_ > 0) {
            f_20916_--;
        }
        if (f_19802_ > 0) {
            f_19802_--;
        }
        tickEffects();
        updateUsingItem();
        aiStep();
        double dx = m_20185_() - f_19854_;
        double dz = m_20189_() - f_19856_;
        float bodyTarget = f_20883_;
        if (dx * dx + dz * dz > 0.0025000002F) {
            float moving = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F;
            float away = Math.abs(Mth.m_14177_(m_146908_()) - moving);
            bodyTarget = 95.0F < away && away < 265.0F ? moving - 180.0F : moving;
        }
        tickHeadTurn(bodyTarget);
        if (m_21224_()) {
            tickDeath();
        }
    }

    /**
     * tickHeadTurn: the body turns 30% of the way to the target (the way it moves, reversed when it moves backwards; or
     * where the body is, when still), then is kept within 75 degrees of the yaw, and pulled a fifth of the way back
     * when more than 50 away.
     */
    protected void tickHeadTurn(float bodyTarget) {
        f_20883_ += Mth.m_14177_(bodyTarget - f_20883_) * 0.3F;
        float fromYaw = Mth.m_14036_(Mth.m_14177_(m_146908_() - f_20883_), -75.0F, 75.0F);
        f_20883_ = m_146908_() - fromYaw;
        if (fromYaw * fromYaw > 2500.0F) {
            f_20883_ += fromYaw * 0.2F;
        }
    }

    private void tickEffects() {
        Level level = m_9236_();
        if (level != null && level.m_5776_()) {
            return;
        }
        // Only the server counts effects down here. In Minecraft the client counts too (only the
        // server removes one), and effects like poison act as they tick.
        activeEffects.values().removeIf(effect -> !effect.tickDown());
    }

    private void tickDeath() {
        f_20919_++;
        Level level = m_9236_();
        if (f_20919_ >= 20 && level != null && !level.m_5776_() && !m_213877_() && !(this instanceof Player)) {
            m_142687_(RemovalReason.KILLED);
        }
    }

    // ---- movement ----

    /** aiStep: where this side moves it and it rides nothing, it jumps off the ground when jumping, and travels. */
    protected void aiStep() {
        if (!isControlledByLocalInstance() || m_20159_()) {
            return;
        }
        if (jumping && m_20096_()) {
            jumpFromGround();
        }
        travel(new Vec3(xxa, 0.0D, zza));
    }

    /** jumpFromGround: up at 0.42, then Forge's LivingJumpEvent. */
    public void jumpFromGround() {
        // No sprint-jump push or Jump Boost here; Minecraft adds 0.2 along the facing when
        // sprinting.
        m_20334_(m_20184_().f_82479_, 0.42D, m_20184_().f_82481_);
        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingJumpEvent(this));
    }

    /**
     * travel: the input pushes along the facing (by the movement speed on the ground, 0.02 in the air), the entity
     * moves, then gravity takes 0.08 a tick (unless no-gravity), drag keeps 98% up and down, and friction keeps 91%
     * sideways in the air, 54.6% on the ground.
     */
    protected void travel(Vec3 input) {
        boolean onGround = m_20096_();
        double speed = onGround ? m_21133_(Attributes.f_22279_) : 0.02D;
        if (input.m_82556_() > 1.0E-7D) {
            Vec3 push = (input.m_82556_() > 1.0D ? input.m_82541_() : input).m_82490_(speed);
            double sin = Math.sin(Math.toRadians(m_146908_())), cos = Math.cos(Math.toRadians(m_146908_()));
            m_20256_(m_20184_().m_82520_(push.f_82479_ * cos - push.f_82481_ * sin, 0.0D,
                    push.f_82481_ * cos + push.f_82479_ * sin));
        }
        m_6478_(MoverType.SELF, m_20184_());
        Vec3 motion = m_20184_();
        double friction = onGround ? 0.546D : 0.91D;
        m_20334_(motion.f_82479_ * friction, (m_20068_() ? motion.f_82480_ : motion.f_82480_ - 0.08D) * 0.98D,
                motion.f_82481_ * friction);
    }

    /**
     * causeFallDamage: posts LivingFallEvent (cancel: no damage); then one point of fall damage for each block beyond
     * three, times the multiplier.
     */
    @Override
    protected boolean causeFallDamage(float distance, float multiplier) {
        LivingFallEvent event = new LivingFallEvent(this, distance, multiplier);
        if (MinecraftForge.EVENT_BUS.post(event)) {
            return false;
        }
        float damage = (float) Math.ceil((event.getDistance() - 3.0F) * event.getDamageMultiplier());
        return damage > 0.0F && m_6469_(m_269291_().fall(), damage);
    }

    // ---- health ----

    public float m_21223_() { return health; }

    public void m_21153_(float health) { this.health = Math.max(0.0F, Math.min(m_21233_(), health)); }

    public float m_21233_() { return (float) m_21133_(Attributes.f_22276_); }

    public boolean m_21224_() { return health <= 0.0F; }

    @Override
    public boolean m_6084_() { return !m_213877_() && health > 0.0F; }

    /** heal */
    public void m_5634_(float amount) {
        // No LivingHealEvent is posted here; in Forge its listeners can change or cancel the heal.
        if (health > 0.0F) {
            m_21153_(health + amount);
        }
    }

    // ---- attributes ----

    @Nullable
    public AttributeInstance m_21051_(Attribute attribute) { return attributes.get(attribute); }

    public double m_21133_(Attribute attribute) {
        AttributeInstance instance = attributes.get(attribute);
        // A missing attribute gives its default here; Minecraft throws unless the type's supplier
        // has it.
        return instance == null ? attribute.m_22082_() : instance.m_22135_();
    }

    // ---- effects ----

    /** addEffect: a new effect, or a stronger or longer one replacing the current one. */
    public boolean m_7292_(MobEffectInstance effect) {
        MobEffectInstance current = activeEffects.get(effect.m_19544_());
        // A weaker but longer effect is dropped here. Minecraft keeps it hidden under the stronger
        // one and restores it when that runs out.
        if (current == null
                || effect.m_19564_() > current.m_19564_()
                || effect.m_19564_() == current.m_19564_() && effect.m_19557_() > current.m_19557_()) {
            activeEffects.put(effect.m_19544_(), effect);
            return true;
        }
        return false;
    }

    @Nullable
    public MobEffectInstance m_21124_(MobEffect effect) { return activeEffects.get(effect); }

    public boolean m_21195_(MobEffect effect) { return activeEffects.remove(effect) != null; }

    // ---- damage ----

    /**
     * hurt: LivingAttackEvent (cancel: no damage), invulnerability, the invulnerable-time window (only the part above
     * the last hit counts within it), LivingHurtEvent (may change the amount; cancel: no damage), LivingDamageEvent
     * (cancel: no damage), lower health, knockback from the attacker, death at 0.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source, amount))) {
            return false;
        }
        if (m_6673_(source)) {
            return false;
        }
        Level level = m_9236_();
        if (level == null || level.m_5776_() || m_21224_()) {
            return false;
        }
        if (this instanceof Player player && player.m_150110_().f_35934_) {
            return false;
        }
        boolean fullHit = true;
        float damage;
        if (f_19802_ > 10) {
            if (amount <= lastHurt) {
                return false;
            }
            damage = amount - lastHurt;
            lastHurt = amount;
            fullHit = false;
        } else {
            damage = amount;
            lastHurt = amount;
            f_19802_ = 20;
            f_20917_ = 10;
            f_20916_ = 10;
        }
        LivingHurtEvent hurtEvent = new LivingHurtEvent(this, source, damage);
        if (MinecraftForge.EVENT_BUS.post(hurtEvent)) {
            return false;
        }
        damage = hurtEvent.getAmount();
        if (damage <= 0.0F) {
            return false;
        }
        LivingDamageEvent damageEvent = new LivingDamageEvent(this, source, damage);
        if (MinecraftForge.EVENT_BUS.post(damageEvent)) {
            return false;
        }
        damage = damageEvent.getAmount();
        if (damage != 0.0F) {
            m_21153_(health - damage);
        }
        f_19812_ = true;
        if (fullHit) {
            // A killing blow plays the hurt sound here. Minecraft plays the death sound instead,
            // after letting a totem of undying save the entity.
            level.playSound(null, this, getHurtSound(source), getSoundSource(), 1.0F, 1.0F);
        }
        Entity attacker = source.m_7639_();
        if (fullHit && attacker != null) {
            double dx = attacker.m_20185_() - m_20185_();
            double dz = attacker.m_20189_() - m_20189_();
            while (dx * dx + dz * dz < 1.0E-4D) {
                dx = (f_19796_.m_188500_() - f_19796_.m_188500_()) * 0.01D;
                dz = (f_19796_.m_188500_() - f_19796_.m_188500_()) * 0.01D;
            }
            m_147240_(0.4D, dx, dz);
        }
        if (m_21224_()) {
            m_6667_(source);
        }
        return true;
    }

    /** getHurtSound */
    protected SoundEvent getHurtSound(DamageSource source) { return SoundEvents.GENERIC_HURT; }

    /** getSoundSource */
    protected SoundSource getSoundSource() { return SoundSource.NEUTRAL; }

    /** die: LivingDeathEvent (cancel: stays alive as it is), then dead, and the drops through LivingDropsEvent. */
    public void m_6667_(DamageSource source) {
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) {
            return;
        }
        if (m_213877_() || dead) {
            return;
        }
        dead = true;
        Level level = m_9236_();
        if (level != null && !level.m_5776_()) {
            List<ItemEntity> drops = new ArrayList<>();
            collectDeathDrops(drops);
            boolean recentlyHit = source.m_7639_() instanceof Player;
            // Looting is always 0, with no loot table or experience. Minecraft adds the loot
            // table's drops and passes the killer's looting level.
            if (!MinecraftForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops, 0, recentlyHit))) {
                for (ItemEntity drop : drops) {
                    level.m_7967_(drop);
                }
            }
        }
    }

    /** The items this entity drops when it dies (a player: its inventory). */
    protected void collectDeathDrops(List<ItemEntity> drops) {
    }

    /** knockback: posts LivingKnockBackEvent (cancel: none); pushes away from (x, z) less the resistance. */
    public void m_147240_(double strength, double x, double z) {
        if (MinecraftForge.EVENT_BUS.post(new LivingKnockBackEvent(this, (float) strength, x, z))) {
            return;
        }
        strength *= 1.0D - m_21133_(Attributes.f_22278_);
        if (strength <= 0.0D) {
            return;
        }
        f_19864_ = true;
        Vec3 motion = m_20184_();
        Vec3 push = new Vec3(x, 0.0D, z).m_82541_().m_82490_(strength);
        m_20334_(motion.f_82479_ / 2.0D - push.f_82479_,
                m_20096_() ? Math.min(0.4D, motion.f_82480_ / 2.0D + strength) : motion.f_82480_,
                motion.f_82481_ / 2.0D - push.f_82481_);
    }

    // ---- equipment ----

    public ItemStack m_6844_(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.f_41583_);
    }

    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public ItemStack m_21120_(InteractionHand hand) {
        return m_6844_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void m_21008_(InteractionHand hand, ItemStack stack) {
        m_8061_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public ItemStack m_21205_() { return m_6844_(EquipmentSlot.MAINHAND); }

    public ItemStack m_21206_() { return m_6844_(EquipmentSlot.OFFHAND); }

    public HumanoidArm m_5737_() { return HumanoidArm.RIGHT; }

    // ---- using an item ----

    /** startUsingItem: posts LivingEntityUseItemEvent.Start (cancel: not used). */
    public void m_6672_(InteractionHand hand) {
        ItemStack stack = m_21120_(hand);
        if (stack.m_41619_() || m_6117_()) {
            return;
        }
        LivingEntityUseItemEvent.Start event = new LivingEntityUseItemEvent.Start(this, stack, stack.m_41779_());
        if (MinecraftForge.EVENT_BUS.post(event) || event.getDuration() <= 0) {
            return;
        }
        useItem = stack;
        useItemRemaining = event.getDuration();
        usedItemHand = hand;
    }

    public boolean m_6117_() { return !useItem.m_41619_(); }

    /** Each tick of use: LivingEntityUseItemEvent.Tick (cancel: stops), and the item finishes when the time is up. */
    private void updateUsingItem() {
        if (!m_6117_()) {
            return;
        }
        if (m_21120_(usedItemHand) != useItem) {
            m_5810_();
            return;
        }
        if (MinecraftForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Tick(this, useItem, useItemRemaining))) {
            m_5810_();
            return;
        }
        Level level = m_9236_();
        if (--useItemRemaining <= 0 && level != null && !level.m_5776_()) {
            ItemStack result = useItem.m_41671_(level, this);
            InteractionHand hand = usedItemHand;
            m_5810_();
            m_21008_(hand, result);
        }
    }

    /** releaseUsingItem: the item's releaseUsing with the ticks left, then stop. */
    public void m_21253_() {
        if (m_6117_()) {
            // No LivingEntityUseItemEvent.Stop is posted here; in Forge, cancelling it skips the
            // item's releaseUsing.
            useItem.m_41674_(m_9236_(), this, useItemRemaining);
        }
        m_5810_();
    }

    /** stopUsingItem */
    public void m_5810_() {
        useItem = ItemStack.f_41583_;
        useItemRemaining = 0;
    }

    public void m_21011_(InteractionHand hand, boolean updateSelf) {
    }

    public float m_21324_(float partialTick) { return 0.0F; }

    public boolean m_21255_() { return false; }

    public boolean m_6162_() { return false; }

    // ---- misc ----

    /** hasLineOfSight: nothing solid between the two eyes. */
    public boolean m_142582_(Entity other) {
        if (other.m_9236_() != m_9236_()) {
            return false;
        }
        // No range limit here; Minecraft gives false beyond 128 blocks between the eyes.
        Vec3 from = m_146892_();
        Vec3 to = other.m_146892_();
        return m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this))
                .m_6662_() == HitResult.Type.MISS;
    }

    @Override
    public boolean m_6087_() { return !m_213877_(); }

    @Override
    public boolean m_6094_() { return m_6084_() && !m_5833_(); }

    protected void m_7324_(Entity entity) {
    }

    @Override
    public float m_6080_() { return f_20885_; }

    @Override
    public void m_5616_(float yHeadRot) { this.f_20885_ = yHeadRot; }

    @Override
    public void m_5618_(float yBodyRot) { this.f_20883_ = yBodyRot; }
}
