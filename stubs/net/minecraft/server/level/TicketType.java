// Stand-in for net.minecraft.server.level.TicketType (Minecraft), not shipped: a named kind of chunk ticket with its lifetime in ticks (0: until removed).
package net.minecraft.server.level;

import java.util.Comparator;

public record TicketType<T>(String name, Comparator<T> comparator, long timeout) {
    public static <T> TicketType<T> create(String name, Comparator<T> comparator, int lifespan) { return new TicketType<>(name, comparator, lifespan); }
}
