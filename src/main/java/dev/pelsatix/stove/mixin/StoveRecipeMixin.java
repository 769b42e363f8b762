/*
 * Runs before StoveBlockEntity.getRecipe and always cancels it. Among the recipes that match the
 * inventory, it returns the one with the most ingredients.
 */
package dev.pelsatix.stove.mixin;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.satisfy.farm_and_charm.core.recipe.StoveRecipe;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.satisfy.farm_and_charm.core.block.entity.StoveBlockEntity",
       remap = false)
public abstract class StoveRecipeMixin {

    @Inject(method = "getRecipe(Ljava/util/List;Lnet/minecraft/core/NonNullList;)"
                   + "Lnet/satisfy/farm_and_charm/core/recipe/StoveRecipe;",
            at = @At("HEAD"), cancellable = true, remap = false)
    private void recipeFix$preferSpecific(
            List<RecipeHolder<StoveRecipe>> recipes,
            NonNullList<ItemStack> inputs,
            CallbackInfoReturnable<StoveRecipe> cir) {
        StoveRecipe best = null;
        int bestIngredients = -1;
        for (var holder : recipes) {
            StoveRecipe recipe = holder.value();
            int ingredients = recipe.getIngredients().size();
            // The size test runs first, so matchesInventory is called only for a recipe that could
            // win. Because the comparison is strict, ties keep the earlier recipe: for matching
            // sizes 2, 3, 3, the first recipe of size 3 is returned.
            if (ingredients > bestIngredients
                && this.matchesInventory(recipe, inputs)) {
                best = recipe;
                bestIngredients = ingredients;
            }
        }
        // Returns null when nothing matches. The original method body never runs.
        cir.setReturnValue(best);
    }

    @Shadow
    private boolean matchesInventory(StoveRecipe recipe,
            NonNullList<ItemStack> inputs) {
        // The shadow binds to the target's own method, so this stub body is not the one that runs.
        throw new AssertionError();
    }
}
