// Stand-in for GeckoLib's GeoItem: only what this mod calls.
package software.bernie.geckolib.animatable;

import java.util.concurrent.atomic.AtomicLong;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

public interface GeoItem extends SingletonGeoAnimatable {
    String ID_NBT_KEY = "GeckoLibID";

    /** The instance id kept in the stack's tag, written there from a counter on first use. */
    static long getOrAssignId(ItemStack stack, ServerLevel level) {
        CompoundTag tag = stack.m_41784_();
        if (!tag.m_128441_(ID_NBT_KEY)) {
            // The counter resets each run, unlike GeckoLib's saved one.
            tag.m_128356_(ID_NBT_KEY, Ids.NEXT.incrementAndGet());
        }
        return tag.m_128454_(ID_NBT_KEY);
    }

    final class Ids {
        private static final AtomicLong NEXT = new AtomicLong();

        private Ids() {
        }
    }
}
