// Stand-in for Farm & Charm's stove: its own lookup takes the first matching recipe.
package net.satisfy.farm_and_charm.core.block.entity;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.satisfy.farm_and_charm.core.recipe.StoveRecipe;

public class StoveBlockEntity {
    public StoveRecipe getRecipe(List<RecipeHolder<StoveRecipe>> recipes,
            NonNullList<ItemStack> inputs) {
        for (var holder : recipes) {
            if (matchesInventory(holder.value(), inputs)) return holder.value();
        }
        return null;
    }

    private boolean matchesInventory(StoveRecipe recipe, NonNullList<ItemStack> inputs) {
        return inputs.containsAll(recipe.getIngredients());
    }
}
