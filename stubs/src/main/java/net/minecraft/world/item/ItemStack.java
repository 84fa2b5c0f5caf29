// Stand-in for Minecraft's ItemStack (not served by any registry): an item, a count and component
// overrides, with the optional network codec (count VarInt, then item id and components).
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);

    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = new StreamCodec<>() {
        @Override
        public ItemStack decode(RegistryFriendlyByteBuf buf) {
            int count = buf.readVarInt();
            if (count <= 0) return EMPTY;
            Identifier id = Identifier.parse(buf.readUtf());
            Item item = BuiltInRegistries.ITEM.getValue(id);
            if (item == null) throw new IllegalArgumentException("Unknown item " + id);
            ItemStack stack = new ItemStack(item, count);
            int components = buf.readVarInt();
            for (int i = 0; i < components; i++) {
                Identifier typeId = Identifier.parse(buf.readUtf());
                DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(typeId);
                if (type == null) throw new IllegalArgumentException("Unknown component " + typeId);
                stack.components.put(type, type.streamCodec().decode(buf));
            }
            return stack;
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, ItemStack stack) {
            if (stack.isEmpty()) {
                buf.writeVarInt(0);
                return;
            }
            buf.writeVarInt(stack.count);
            // Writes the item as identifier text and each component type the same way, whereas
            // Minecraft writes numeric registry ids and a patch with added and removed counts, so
            // these bytes do not follow Minecraft's wire format.
            buf.writeUtf(BuiltInRegistries.ITEM.getKey(stack.item).toString());
            buf.writeVarInt(stack.components.size());
            for (Map.Entry<DataComponentType<?>, Object> entry : stack.components.entrySet()) {
                buf.writeUtf(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(entry.getKey()).toString());
                encodeComponent(buf, entry.getKey(), entry.getValue());
            }
        }
    };

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    @SuppressWarnings("unchecked")
    private static <T> void encodeComponent(RegistryFriendlyByteBuf buf, DataComponentType<T> type, Object value) {
        type.streamCodec().encode(buf, (T) value);
    }

    public boolean isEmpty() {
        return this == EMPTY || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    public int getMaxStackSize() {
        // Reads only the item's fixed limit, whereas Minecraft reads the stack's max stack size
        // component, so a component that overrides the limit has no effect here.
        return item.getDefaultMaxStackSize();
    }

    public ItemStack copy() {
        return copyWithCount(getCount());
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, count);
        copy.components.putAll(components);
        return copy;
    }

    /** Takes up to {@code amount} items off this stack into a new one. */
    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack out = copyWithCount(taken);
        shrink(taken);
        return out;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<T> type) {
        if (components.containsKey(type)) return (T) components.get(type);
        // Every item renders with its own model unless a component overrides it.
        return type == DataComponents.ITEM_MODEL ? (T) BuiltInRegistries.ITEM.getKey(getItem()) : null;
    }

    public <T> void set(DataComponentType<T> type, T value) {
        components.put(type, value);
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem() && a.components.equals(b.components);
    }

    public static int hashItemAndComponents(ItemStack stack) {
        return stack.isEmpty() ? 0 : 31 * stack.item.hashCode() + stack.components.hashCode();
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem() + (components.isEmpty() ? "" : components.values().toString());
    }
}
