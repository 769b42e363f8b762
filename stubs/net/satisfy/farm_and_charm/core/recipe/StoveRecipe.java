// Stand-in for Farm & Charm's stove recipe: its ingredients and the item it makes.
package net.satisfy.farm_and_charm.core.recipe;

import java.util.List;

import net.minecraft.world.item.ItemStack;

public record StoveRecipe(ItemStack result, List<ItemStack> ingredients) {
    public List<ItemStack> getIngredients() { return ingredients; }
}
