// Stand-in for Minecraft's post-processing chain (net.minecraft.client.renderer.PostChain; not
// served by any registry): loads a post effect's JSON and its shaders from the classpath
// resources, refusing an id whose resource is missing, keeps the uniforms its passes declare and
// records each run with their values in standin.DrawLog. Nothing is compiled or drawn.
package net.minecraft.client.renderer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

import standin.DrawLog;

public class PostChain {
    private final Identifier id;
    private final int passes;
    /** Declared uniforms by name, each with its current value. */
    private final Map<String, float[]> uniforms = new LinkedHashMap<>();

    private PostChain(Identifier id, int passes) {
        this.id = id;
        this.passes = passes;
    }

    /** Loads assets/&lt;namespace&gt;/post_effect/&lt;path&gt;.json and checks every pass's shaders. */
    public static PostChain load(Identifier id) throws IOException {
        JsonObject json = JsonParser.parseString(read(id.getNamespace(), "post_effect/" + id.getPath() + ".json")).getAsJsonObject();
        PostChain chain = new PostChain(id, json.getAsJsonArray("passes").size());
        for (JsonElement element : json.getAsJsonArray("passes")) {
            JsonObject pass = element.getAsJsonObject();
            shader(pass.get("vertex_shader").getAsString(), ".vsh");
            shader(pass.get("fragment_shader").getAsString(), ".fsh");
            if (!pass.has("uniforms")) continue;
            for (Map.Entry<String, JsonElement> block : pass.getAsJsonObject("uniforms").entrySet()) {
                for (JsonElement u : block.getValue().getAsJsonArray()) {
                    JsonObject uniform = u.getAsJsonObject();
                    int size = components(uniform.get("type").getAsString())
                            * (uniform.has("count") ? uniform.get("count").getAsInt() : 1);
                    float[] value = new float[size];
                    if (uniform.has("value")) {
                        for (int i = 0; i < size; i++) value[i] = uniform.getAsJsonArray("value").get(i).getAsFloat();
                    }
                    chain.uniforms.put(uniform.get("name").getAsString(), value);
                }
            }
        }
        return chain;
    }

    private static void shader(String name, String extension) throws IOException {
        Identifier shader = Identifier.parse(name);
        read(shader.getNamespace(), "shaders/" + shader.getPath() + extension);
    }

    private static int components(String type) throws IOException {
        return switch (type) {
            case "int", "float" -> 1;
            case "vec2" -> 2;
            case "vec3" -> 3;
            case "vec4" -> 4;
            case "matrix4x4" -> 16;
            default -> throw new IOException("unknown uniform type " + type);
        };
    }

    private static String read(String namespace, String path) throws IOException {
        String name = "assets/" + namespace + "/" + path;
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(name)) {
            if (in == null) throw new IOException("missing resource " + name);
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Refuses a name no pass declares and a value of the wrong size. */
    public void setUniform(String name, float[] value) {
        float[] slot = uniforms.get(name);
        if (slot == null) throw new IllegalArgumentException(id + " declares no uniform " + name);
        if (slot.length != value.length) {
            throw new IllegalArgumentException(id + " uniform " + name + " takes " + slot.length + " floats, not " + value.length);
        }
        System.arraycopy(value, 0, slot, 0, slot.length);
    }

    /** One run of every pass, recorded as {@code post <id> passes=<n> <name>=[values]...}. */
    public void process(float partialTicks) {
        StringBuilder line = new StringBuilder("post ").append(id).append(" passes=").append(passes);
        for (Map.Entry<String, float[]> uniform : uniforms.entrySet()) {
            float[] v = uniform.getValue();
            // Trailing zeros are left out, so a large array of unused slots stays short.
            int end = v.length;
            while (end > 1 && v[end - 1] == 0.0f) end--;
            line.append(' ').append(uniform.getKey()).append("=[");
            for (int i = 0; i < end; i++) {
                if (i > 0) line.append(',');
                line.append(v[i] == (int) v[i] ? Integer.toString((int) v[i]) : Float.toString(v[i]));
            }
            line.append(']');
        }
        DrawLog.record(line.toString());
    }
}
