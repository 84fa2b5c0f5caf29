// Stand-in for Minecraft's chat Component (not served by any registry): literal or translatable text.
package net.minecraft.network.chat;

public interface Component {
    static MutableComponent literal(String text) {
        return new MutableComponent(text, null);
    }

    static MutableComponent translatable(String key) {
        return new MutableComponent(null, key);
    }

    /** The plain text: literals as written, translatable text by its key (no language is loaded). */
    String getString();
}
