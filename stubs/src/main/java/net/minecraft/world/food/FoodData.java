// Stand-in for Minecraft's FoodData (not served by any registry): the player's food level.
package net.minecraft.world.food;

public class FoodData {
    private int foodLevel = 20;

    public int getFoodLevel() {
        return foodLevel;
    }

}
