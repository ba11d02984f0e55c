// Stand-in for Minecraft's Inventory: only what this mod calls. 36 main slots (0-8 the hotbar, with the selected
// one), then 4 armour slots and the offhand slot.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    public final List<ItemStack> f_35974_ = new ArrayList<>(Collections.nCopies(36, ItemStack.f_41583_));
    private final List<ItemStack> armor = new ArrayList<>(Collections.nCopies(4, ItemStack.f_41583_));
    private final List<ItemStack> offhand = new ArrayList<>(Collections.nCopies(1, ItemStack.f_41583_));
    public int f_35977_;
    private final Player player;
    private int timesChanged;

    public Inventory(Player player) {
        this.player = player;
    }

    /** getSelected: the stack in the selected hotbar slot. */
    public ItemStack m_36056_() {
        return f_35977_ >= 0 && f_35977_ < 9 ? f_35974_.get(f_35977_) : ItemStack.f_41583_;
    }

    /** getContainerSize */
    public int m_6643_() { return f_35974_.size() + armor.size() + offhand.size(); }

    /** getItem */
    public ItemStack m_8020_(int slot) {
        List<ItemStack> list = compartment(slot);
        return list == null ? ItemStack.f_41583_ : list.get(index(slot));
    }

    /** setItem */
    public void m_6836_(int slot, ItemStack stack) {
        List<ItemStack> list = compartment(slot);
        if (list != null) {
            list.set(index(slot), stack);
        }
    }

    private List<ItemStack> compartment(int slot) {
        if (slot < 0) {
            return null;
        }
        if (slot < 36) {
            return f_35974_;
        }
        if (slot < 40) {
            return armor;
        }
        return slot < 41 ? offhand : null;
    }

    private static int index(int slot) {
        return slot < 36 ? slot : slot < 40 ? slot - 36 : slot - 40;
    }

    ItemStack armorItem(int index) { return armor.get(index); }

    void setArmorItem(int index, ItemStack stack) { armor.set(index, stack); }

    ItemStack offhandItem() { return offhand.get(0); }

    void setOffhandItem(ItemStack stack) { offhand.set(0, stack); }

    /**
     * add: fills stacks of the same item first (the selected slot first), then empty main slots; the given stack
     * shrinks by what went in. True when all of it went in (a creative player takes the rest too).
     */
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }
        // Minecraft tops up a matching offhand stack right after the selected slot; this order
        // leaves the offhand out.
        List<Integer> order = new ArrayList<>();
        order.add(f_35977_);
        for (int i = 0; i < f_35974_.size(); i++) {
            if (i != f_35977_) {
                order.add(i);
            }
        }
        for (int i : order) {
            ItemStack slot = f_35974_.get(i);
            if (!slot.m_41619_() && ItemStack.m_150942_(slot, stack)) {
                int room = Math.min(slot.m_41741_(), 64) - slot.m_41613_();
                int moved = Math.min(room, stack.m_41613_());
                if (moved > 0) {
                    slot.m_41764_(slot.m_41613_() + moved);
                    stack.m_41774_(moved);
                }
            }
            if (stack.m_41619_()) {
                return true;
            }
        }
        for (int i = 0; i < f_35974_.size(); i++) {
            if (f_35974_.get(i).m_41619_()) {
                int moved = Math.min(stack.m_41741_(), stack.m_41613_());
                ItemStack placed = stack.m_41777_();
                placed.m_41764_(moved);
                f_35974_.set(i, placed);
                stack.m_41774_(moved);
                if (stack.m_41619_()) {
                    return true;
                }
            }
        }
        if (player.m_150110_().f_35937_) {
            stack.m_41764_(0);
            return true;
        }
        return false;
    }

    /** contains: a stack of the same item and tag anywhere in the inventory. */
    public boolean m_36063_(ItemStack stack) {
        for (List<ItemStack> list : List.of(f_35974_, armor, offhand)) {
            for (ItemStack item : list) {
                if (!item.m_41619_() && ItemStack.m_150942_(item, stack)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** placeItemBackInInventory: what does not fit is dropped by the player. */
    public void m_150079_(ItemStack stack) {
        if (!m_36054_(stack) && !stack.m_41619_()) {
            player.m_36176_(stack, false);
        }
    }

    /** removeFromSelected: one item taken out of the selected stack (the drop key's). */
    public ItemStack removeFromSelected() {
        // Always takes one item; Minecraft's version takes a flag and can take the whole stack.
        ItemStack selected = m_36056_();
        if (selected.m_41619_()) {
            return ItemStack.f_41583_;
        }
        ItemStack taken = selected.m_41777_();
        taken.m_41764_(1);
        selected.m_41774_(1);
        return taken;
    }

    /** setChanged */
    public void m_6596_() { timesChanged++; }
}
