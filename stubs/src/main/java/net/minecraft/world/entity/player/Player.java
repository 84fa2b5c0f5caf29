// Stand-in for Minecraft's Player (not served by any registry): inventory, its menu and the open
// menu, food and the attack cooldown.
package net.minecraft.world.entity.player;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory(this);
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    private final FoodData foodData = new FoodData();
    private int attackStrengthTicker;

    protected Player(Level level) {
        super(level);
        inventoryMenu = new InventoryMenu(inventory, this);
        containerMenu = inventoryMenu;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public FoodData getFoodData() {
        return foodData;
    }

    public ItemStack getOffhandItem() {
        return inventory.getItem(Inventory.SLOT_OFFHAND);
    }

    @Override
    public float getEyeHeight() {
        return 1.62F;
    }

    /** Bare-handed attack speed 4: full strength 5 ticks after the last attack. */
    public float getAttackStrengthScale(float partialTick) {
        return Mth.clamp((attackStrengthTicker + partialTick) / 5.0F, 0.0F, 1.0F);
    }

    public void resetAttackStrengthTicker() {
        attackStrengthTicker = 0;
    }

    /** Throws a stack out of the inventory; the stand-in world has no item entities, so it is gone. */
    public void drop(ItemStack stack) {
    }

    public void closeContainer() {
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    @Override
    public void tick() {
        super.tick();
        attackStrengthTicker++;
    }
}
