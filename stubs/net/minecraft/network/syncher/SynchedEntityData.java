// Stand-in for net.minecraft.network.syncher.SynchedEntityData (Minecraft), not shipped: an entity's synched values; a change calls onSyncedDataUpdated.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import net.minecraft.world.entity.Entity;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> NEXT_ID = new HashMap<>();

    private final Entity entity;
    private final Map<EntityDataAccessor<?>, Object> values;
    private boolean dirty;

    private SynchedEntityData(Entity entity, Map<EntityDataAccessor<?>, Object> values) {
        this.entity = entity;
        this.values = values;
    }

    /** Ids follow on from the superclass's ids, as each class defines its own after its parent's. */
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<? extends Entity> owner, EntityDataSerializer<T> serializer) {
        int id = 0;
        for (Class<?> c = owner; c != null; c = c.getSuperclass()) {
            Integer next = NEXT_ID.get(c);
            if (next != null) { id = next; break; }
        }
        // No upper bound is checked here, whereas Minecraft rejects ids above 254.
        NEXT_ID.put(owner, id + 1);
        return new EntityDataAccessor<>(id, serializer);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> key) {
        if (!values.containsKey(key)) throw new IllegalArgumentException("Unknown synched data " + key.id() + " for " + entity);
        return (T) values.get(key);
    }

    public <T> void set(EntityDataAccessor<T> key, T value) { set(key, value, false); }

    public <T> void set(EntityDataAccessor<T> key, T value, boolean force) {
        if (!values.containsKey(key)) throw new IllegalArgumentException("Unknown synched data " + key.id() + " for " + entity);
        if (force || !Objects.equals(values.get(key), value)) {
            // Stores a copy made by the serializer, whereas Minecraft stores the passed object
            // itself.
            values.put(key, key.serializer().copy(value));
            dirty = true;
            entity.onSyncedDataUpdated(key);
        }
    }

    public boolean isDirty() { return dirty; }

    /** Host: copies every value of the server entity's data into this (client) entity's data, as the sync packet does. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void copyFromStandIn(SynchedEntityData server) {
        // Exists only in this stub; because it goes through set, onSyncedDataUpdated fires only
        // for values that differ.
        server.values.forEach((k, v) -> set((EntityDataAccessor) k, ((EntityDataAccessor) k).serializer().copy(v)));
        server.dirty = false;
    }

    public static class Builder {
        private final Entity entity;
        private final Map<EntityDataAccessor<?>, Object> values = new LinkedHashMap<>();

        public Builder(Entity entity) { this.entity = entity; }

        public <T> Builder define(EntityDataAccessor<T> key, T value) {
            values.put(key, value);
            return this;
        }

        public SynchedEntityData build() { return new SynchedEntityData(entity, values); }
    }
}
