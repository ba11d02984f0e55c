package com.sysaro.mod;

import com.sysaro.mod.network.ModNetwork;
import com.sysaro.mod.registry.ModCreativeTabs;
import com.sysaro.mod.registry.ModEntities;
import com.sysaro.mod.registry.ModItems;
import com.sysaro.mod.registry.ModSounds;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class Forge constructs for mod id "jojo". Everything else registers itself through
 * {@code @Mod.EventBusSubscriber}; only the deferred registers and the network channel need a caller.
 */
@Mod("jojo")
public class JojoMod {
    public static final Logger LOGGER = LoggerFactory.getLogger("jojo");

    /**
     * The registers must join the mod bus before the registry events fire, and the channel is
     * registered once, here, so every packet keeps the discriminator its position gives it. The mod
     * bus comes from the loading context, as every Forge 47 build gives it while the mod is built.
     */
    public JojoMod() {
        // Fetched once and passed to each register, so all four attach to the same mod bus.
        IEventBus modEventBus = FMLJavaModLoadingContext.get().getModEventBus();
        ModItems.register(modEventBus);
        ModEntities.register(modEventBus);
        ModSounds.register(modEventBus);
        ModCreativeTabs.register(modEventBus);
        // Takes no bus, so the channel is set up directly during construction rather than through
        // a mod bus event.
        ModNetwork.register();
        LOGGER.info("[JojoMod] Constructed: the registers joined the mod bus and the network channel is registered");
    }
}
