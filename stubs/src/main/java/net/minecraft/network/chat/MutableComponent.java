// Stand-in for Minecraft's MutableComponent (not served by any registry): text with styles and siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text;
    private final String key;
    private final Set<ChatFormatting> styles = EnumSet.noneOf(ChatFormatting.class);
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String text, String key) {
        this.text = text;
        this.key = key;
    }

    public MutableComponent withStyle(ChatFormatting style) {
        styles.add(style);
        return this;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }


    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(text != null ? text : key);
        for (Component sibling : siblings) out.append(sibling.getString());
        return out.toString();
    }

    /**
     * Gives the plain text here; Minecraft's toString shows contents, siblings and style instead.
     */
    @Override
    public String toString() {
        return getString();
    }
}
