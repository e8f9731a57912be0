// Stand-in for net.neoforged.fml.event.IModBusEvent (NeoForge FML), not shipped: marker for events posted on a mod's own bus.
package net.neoforged.fml.event;

public interface IModBusEvent {}
