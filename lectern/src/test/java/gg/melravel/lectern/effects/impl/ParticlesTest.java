package gg.melravel.lectern.effects.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gg.melravel.lectern.effects.impl.explosion.ShockwaveParticle;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;

import org.junit.jupiter.api.Test;

import standin.DrawLog;
import standin.launch.Host;
import standin.server.PluginServer;

class ParticlesTest {

    @Test
    void sparkAndShockwaveFromLevelParticlePackets() {
        Host host = Host.start();
        PluginServer server = new PluginServer(line -> {});
        assertTrue(host.handshake(server));
        ParticleEngine engine = Minecraft.getInstance().particleEngine;
        server.particle("lectern:chronite_spark", 0.5, 70, 0.5, 0, 0, 0);
        server.particle("lectern:shockwave", 0.5, 64, 4.5, 0.5, 0.8, 0.3);
        host.tick(1);
        ChroniteSparkParticle spark = find(engine, ChroniteSparkParticle.class);
        ShockwaveParticle ring = find(engine, ShockwaveParticle.class);

        // Both on the additive emissive layer: one quad for the spark, two for the ring.
        DrawLog.clear();
        host.frame();
        assertTrue(DrawLog.lines().contains("particles pipeline=lectern_additive_particle atlas=minecraft:textures/atlas/particles.png quads=3"),
                DrawLog.lines().toString());

        // The ring grows and fades over 20 updates and is gone on the next tick.
        float size = ring.getQuadSize(1);
        assertEquals(0.6f, ring.getAlpha(), 1e-6f);
        host.tick(19);
        assertTrue(ring.getQuadSize(1) > size && ring.getAlpha() == 0 && engine.particles().contains(ring));
        host.tick(1);
        assertFalse(engine.particles().contains(ring));

        // The spark, having picked a velocity, has moved; it fades after two thirds of its life, then dies.
        assertTrue(spark.getX() != 0.5 || spark.getY() != 70 || spark.getZ() != 0.5);
        while (engine.particles().contains(spark)) {
            assertEquals(spark.getAge() > spark.getLifetime() / 1.5f, spark.getAlpha() < 1, "age " + spark.getAge());
            host.tick(1);
        }
        assertTrue(!spark.isAlive() && spark.getAge() >= spark.getLifetime());
    }

    private static <T extends Particle> T find(ParticleEngine engine, Class<T> type) {
        return type.cast(engine.particles().stream().filter(type::isInstance).findFirst().orElseThrow());
    }
}
