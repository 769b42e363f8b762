// Stand-in for Minecraft's ItemStack: one item by its id, equal to another of the same id.
package net.minecraft.world.item;

public record ItemStack(String id) {}
