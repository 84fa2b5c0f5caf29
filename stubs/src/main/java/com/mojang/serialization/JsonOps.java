// Stand-in for DataFixerUpper's JsonOps (not served by any registry): Gson JSON as a DynamicOps.
package com.mojang.serialization;

import com.google.gson.JsonElement;

public final class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    private JsonOps() {
    }

    @Override
    @SuppressWarnings("unchecked")
    public <U> U convertTo(DynamicOps<U> outOps, JsonElement input) {
        if (outOps == this) return (U) input;
        throw new UnsupportedOperationException("only JSON is stood in");
    }
}
