package dev.pelsatix.stove;

import net.neoforged.fml.common.Mod;

/**
 * Addon entry point; registers no gameplay content.
 */
@Mod("farm_charm_recipe_fix")
public final class Addon {}
