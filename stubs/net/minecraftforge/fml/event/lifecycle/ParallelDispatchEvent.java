// Stand-in for Forge's ParallelDispatchEvent: the setup events' enqueueWork runs the work at once.
package net.minecraftforge.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;
import net.minecraftforge.eventbus.api.Event;

public class ParallelDispatchEvent extends Event {
    public CompletableFuture<Void> enqueueWork(Runnable work) {
        // Forge defers this work.
        work.run();
        return CompletableFuture.completedFuture(null);
    }
}
