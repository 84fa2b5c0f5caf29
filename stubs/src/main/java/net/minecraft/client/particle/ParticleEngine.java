// Stand-in for Minecraft's ParticleEngine (not served by any registry): providers registered per
// particle type, each with the sprite set its definition (assets/<ns>/particles/<path>.json on the
// classpath) names; particles are created through them or added directly, ticked, removed when
// dead, and extracted into the frame's quad particle state.
package net.minecraft.client.particle;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ParticleEngine {
    private static final Logger LOGGER = LogManager.getLogger("ParticleEngine");
    /** Oldest particles are dropped past this many, as vanilla's evicting queue does. */
    private static final int MAX_PARTICLES = 16384;

    /** Builds a type's provider from its sprite set. */
    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }

    private final Map<ParticleType<?>, Registration> registrations = new IdentityHashMap<>();
    private final List<Particle> particles = new ArrayList<>();
    /** The type each particle made through a provider was created as. */
    private final Map<Particle, ParticleType<?>> createdAs = new IdentityHashMap<>();
    private final RandomSource random = RandomSource.create();
    private ClientLevel lastLevel;

    /**
     * Registers the provider of {@code type}; the registration is called at once with the type's
     * sprite set, which is filled from the type's definition when the type first has an id.
     */
    public synchronized <T extends ParticleOptions> void register(ParticleType<T> type, SpriteParticleRegistration<T> registration) {
        MutableSpriteSet sprites = new MutableSpriteSet();
        Registration entry = new Registration(registration.create(sprites), sprites);
        registrations.put(type, entry);
        entry.resolve(type);
    }

    /** Creates and adds a particle through the type's provider; null when it cannot be made. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public synchronized Particle createParticle(ParticleOptions options, double x, double y, double z,
            double xSpeed, double ySpeed, double zSpeed) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return null;
        ParticleType<?> type = options.getType();
        Registration entry = registrations.get(type);
        if (entry == null) {
            LOGGER.warn("No particle provider for {}", BuiltInRegistries.PARTICLE_TYPE.getKey(type));
            return null;
        }
        if (!entry.resolve(type)) {
            LOGGER.warn("Particle {} is refused: its definition is missing", BuiltInRegistries.PARTICLE_TYPE.getKey(type));
            return null;
        }
        Particle particle = ((ParticleProvider) entry.provider).createParticle(options, level, x, y, z, xSpeed, ySpeed, zSpeed, random);
        if (particle != null) {
            add(particle);
            createdAs.put(particle, type);
        }
        return particle;
    }

    public synchronized void add(Particle particle) {
        if (particles.size() >= MAX_PARTICLES) createdAs.remove(particles.remove(0));
        particles.add(particle);
    }

    /** Ticks every particle there was at the start of the tick and drops the dead ones. */
    public synchronized void tick() {
        ClientLevel level = Minecraft.getInstance().level;
        if (level != lastLevel) {
            clearParticles();
            lastLevel = level;
        }
        int count = particles.size();
        for (int i = 0; i < count; i++) {
            Particle particle = particles.get(i);
            if (particle.isAlive()) particle.tick();
        }
        particles.removeIf(particle -> {
            if (particle.isAlive()) return false;
            createdAs.remove(particle);
            return true;
        });
    }

    public synchronized void clearParticles() {
        particles.clear();
        createdAs.clear();
    }

    public synchronized void extract(QuadParticleRenderState state, Camera camera, float partialTick) {
        for (Particle particle : particles) {
            if (particle.isAlive() && particle instanceof SingleQuadParticle quad) quad.extract(state, camera, partialTick);
        }
    }

    /** The live particles, oldest first. */
    public synchronized List<Particle> particles() {
        List<Particle> live = new ArrayList<>();
        for (Particle particle : particles) if (particle.isAlive()) live.add(particle);
        return live;
    }

    /** Live particles of {@code type}: made through its provider or showing a sprite of its set. */
    public synchronized int count(ParticleType<?> type) {
        Registration entry = registrations.get(type);
        int n = 0;
        for (Particle particle : particles) {
            if (!particle.isAlive()) continue;
            if (createdAs.get(particle) == type
                    || entry != null && particle instanceof SingleQuadParticle quad && entry.sprites.sprites.contains(quad.getSprite())) {
                n++;
            }
        }
        return n;
    }

    private static final class Registration {
        final ParticleProvider<?> provider;
        final MutableSpriteSet sprites;
        /** Null until the definition was looked up, then whether it was found. */
        Boolean defined;

        Registration(ParticleProvider<?> provider, MutableSpriteSet sprites) {
            this.provider = provider;
            this.sprites = sprites;
        }

        boolean resolve(ParticleType<?> type) {
            if (defined == null) {
                Identifier id = BuiltInRegistries.PARTICLE_TYPE.getKey(type);
                if (id == null) return false;
                defined = sprites.load(id);
            }
            return defined;
        }
    }

    private static final class MutableSpriteSet implements SpriteSet {
        final List<TextureAtlasSprite> sprites = new ArrayList<>();

        boolean load(Identifier id) {
            String path = "assets/" + id.getNamespace() + "/particles/" + id.getPath() + ".json";
            try (InputStream in = ParticleEngine.class.getClassLoader().getResourceAsStream(path)) {
                if (in == null) {
                    LOGGER.error("Missing particle definition {} for {}", path, id);
                    return false;
                }
                JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                for (JsonElement texture : json.getAsJsonArray("textures")) {
                    Identifier name = Identifier.parse(texture.getAsString());
                    String png = "assets/" + name.getNamespace() + "/textures/particle/" + name.getPath() + ".png";
                    if (ParticleEngine.class.getClassLoader().getResource(png) == null) {
                        LOGGER.warn("Missing particle sprite {} for {}", png, id);
                    }
                    sprites.add(new TextureAtlasSprite(Identifier.fromNamespaceAndPath(name.getNamespace(), "particle/" + name.getPath())));
                }
            } catch (Exception e) {
                LOGGER.error("Invalid particle definition {} for {}", path, id, e);
                sprites.clear();
                return false;
            }
            if (sprites.isEmpty()) LOGGER.error("Particle definition {} lists no textures", path);
            return !sprites.isEmpty();
        }

        @Override
        public TextureAtlasSprite get(int age, int lifetime) {
            return sprites.get(age * (sprites.size() - 1) / Math.max(1, lifetime));
        }

        @Override
        public TextureAtlasSprite get(RandomSource random) {
            return sprites.get(random.nextInt(sprites.size()));
        }

        @Override
        public TextureAtlasSprite first() {
            return sprites.get(0);
        }
    }
}
