// Stand-in for FML's FMLCommonSetupEvent: common setup; see ParallelDispatchEvent for enqueued work.
package net.neoforged.fml.event.lifecycle;

public final class FMLCommonSetupEvent extends ParallelDispatchEvent {
}
