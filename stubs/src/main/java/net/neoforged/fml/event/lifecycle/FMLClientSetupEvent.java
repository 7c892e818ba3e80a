// Stand-in for FML's FMLClientSetupEvent: client setup; see ParallelDispatchEvent for enqueued work.
package net.neoforged.fml.event.lifecycle;

public final class FMLClientSetupEvent extends ParallelDispatchEvent {
}
