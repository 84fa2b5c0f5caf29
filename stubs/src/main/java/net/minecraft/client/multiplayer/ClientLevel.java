// Stand-in for Minecraft's ClientLevel (not served by any registry): the client's entities by id,
// ticked each client tick.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    /**
     * This stub keeps only an id-to-entity map; the real ClientLevel also holds chunks and their
     * blocks.
     */
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();

    public Iterable<Entity> entitiesForRendering() {
        return entities.values();
    }


    public void addEntity(Entity entity) {
        entities.put(entity.getId(), entity);
    }

    public Entity getEntity(int id) {
        return entities.get(id);
    }

    public void removeEntity(int id, Entity.RemovalReason reason) {
        Entity entity = entities.remove(id);
        if (entity != null) entity.remove(reason);
    }

    public long getOverworldClockTime() {
        return getDayTime();
    }

    public void tickEntities() {
        for (Entity entity : new ArrayList<>(entities.values())) {
            if (!entity.isRemoved()) entity.tick();
        }
    }
}
