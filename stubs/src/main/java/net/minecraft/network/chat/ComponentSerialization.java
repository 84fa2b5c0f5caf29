// Stand-in for Minecraft's ComponentSerialization (not served by any registry): the JSON text codec
// for plain strings, {"text"}, {"translate"} and "extra" siblings (arrays join their parts).
package net.minecraft.network.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

public final class ComponentSerialization {
    public static final Codec<Component> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<Component> parse(DynamicOps<T> ops, T input) {
            try {
                return DataResult.success(fromJson(ops.convertTo(JsonOps.INSTANCE, input)));
            } catch (RuntimeException e) {
                return DataResult.error("Not a text component: " + e.getMessage());
            }
        }
    };

    private ComponentSerialization() {
    }

    private static Component fromJson(JsonElement json) {
        if (json.isJsonPrimitive()) return Component.literal(json.getAsString());
        if (json.isJsonArray()) {
            // Every part becomes a sibling of an empty literal, unlike Minecraft, which makes the
            // first part the parent of the rest and refuses an empty array; the plain text comes
            // out the same either way.
            MutableComponent out = Component.literal("");
            for (JsonElement part : json.getAsJsonArray()) out.append(fromJson(part));
            return out;
        }
        if (!json.isJsonObject()) throw new IllegalArgumentException("expected a string, array or object");
        JsonObject object = json.getAsJsonObject();
        MutableComponent out;
        if (object.has("text")) {
            out = Component.literal(object.get("text").getAsString());
        } else if (object.has("translate")) {
            // Only the key is kept; any "with" arguments or "fallback" are ignored here.
            out = Component.translatable(object.get("translate").getAsString());
        } else {
            throw new IllegalArgumentException("no text or translate field");
        }
        if (object.has("extra")) {
            for (JsonElement part : object.getAsJsonArray("extra")) out.append(fromJson(part));
        }
        return out;
    }
}
