/*
 * Checks a stove recipe fix and the guard that decides whether each mixin should be applied. The
 * first test loads Addon through the stub launcher, which weaves the configured mixins into stove
 * classes. The second test gives the guard small look-alike classes and expects a skip, an apply
 * or an exception. The third test builds bytecode by hand and expects postApply to rewrite a tank
 * read that feeds a chase call.
 */
package dev.pelsatix.stove;

import static org.junit.jupiter.api.Assertions.*;
import static org.objectweb.asm.Opcodes.*;

import net.neoforged.fml.loading.ModLauncher;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.tree.*;

class RecipeFixTest {
    @Test void loadedStovePicksTheMatchingRecipeWithMostIngredients() throws Exception {
        var launcher = new ModLauncher(Addon.class.getName());
        assertInstanceOf(Addon.class, launcher.mod);
        // Both recipes match flour and sugar; the stub stove alone would return bread, the first
        // match, so sweet_bread shows that the two-ingredient recipe wins.
        assertEquals("sweet_bread", launcher.cook("bread=flour", "sweet_bread=flour+sugar", "flour", "sugar"));
        // On a tie of one ingredient each, the first listed recipe is expected.
        assertEquals("bread", launcher.cook("bread=flour", "roll=flour", "flour"));
        // Sugar is missing, so neither recipe matches.
        assertEquals("none", launcher.cook("sweet_bread=flour+sugar", "candy=sugar", "flour"));
        assertEquals("none", launcher.cook("flour"));
    }

    /**
     * These classes differ only in their members, so the expected answers in
     * guardSkipsAFixTheTargetAlreadyHas depend on exactly these members.
     */
    static class PatchedStove { Object getIngredients() { return null; } Object getRecipe() { return getIngredients(); } }
    static class PatchedCorpseMenu { void steamsteel$ensureCorpseEntity() {} }
    static class PatchedStoneling { Object onLivingDrops() { return "quark:stoneling"; } }
    /**
     * With originalCapacity next to capacity 1000, the mixin is expected to apply; capacity 1000
     * alone expects a skip, and 2000 expects an exception.
     */
    static class CastingBoth { int originalCapacity = 144, capacity = 1000; }
    static class CastingCapacity { int capacity = 1000; }
    static class CastingChanged { int capacity = 2000; }

    /**
     * JUnit creates a new test instance for each test method by default, so each test gets a fresh
     * guard.
     */
    private final ExistingPatchGuard guard = new ExistingPatchGuard();

    private boolean apply(Class<?> target, String mixin) {
        // Class.getName gives the binary name, with $ for nested classes.
        return guard.shouldApplyMixin(target.getName(), "mixin." + mixin);
    }

    @Test void guardSkipsAFixTheTargetAlreadyHas() {
        assertFalse(apply(PatchedStove.class, "StoveRecipeMixin"));
        assertFalse(apply(PatchedCorpseMenu.class, "CorpseMenuMixin"));
        assertFalse(apply(PatchedStoneling.class, "StonelingDropsMixin"));
        assertTrue(apply(CastingBoth.class, "CastingCapacityMixin"));
        assertFalse(apply(CastingCapacity.class, "CastingCapacityMixin"));
        assertThrows(IllegalStateException.class, () -> apply(CastingChanged.class, "CastingCapacityMixin"));
        // An unknown target class throws instead of giving an answer.
        assertThrows(IllegalStateException.class, () -> guard.shouldApplyMixin("no.Such", "mixin.StoveRecipeMixin"));
    }

    /**
     * The bytecode is getFluidAmount, I2D, gap NOPs, then LerpedFloat.chase(D)V, so gap sets how
     * far the chase is from the tank read.
     */
    private static ClassNode casting(int gap) {
        var method = new MethodNode(ACC_PUBLIC, "render", "()V", null, null);
        method.instructions.add(new MethodInsnNode(INVOKEVIRTUAL,
            "net/neoforged/neoforge/fluids/capability/templates/FluidTank", "getFluidAmount", "()I"));
        method.instructions.add(new InsnNode(I2D));
        for (int i = 0; i < gap; i++) method.instructions.add(new InsnNode(NOP));
        method.instructions.add(new MethodInsnNode(INVOKEVIRTUAL,
            "net/createmod/catnip/animation/LerpedFloat", "chase", "(D)V"));
        var node = new ClassNode();
        node.methods.add(method);
        return node;
    }

    @Test void postApplyPassesTheTankToTheChaseWithinSixInstructions() {
        // With gap 5, the chase is six instructions after the read (I2D and five NOPs); with gap 6
        // it is seven, which is expected to throw.
        var node = casting(5);
        guard.postApply("Casting", node, "mixin.CastingCapacityMixin", null);
        var call = (MethodInsnNode) node.methods.get(0).instructions.getFirst();
        assertEquals(INVOKESTATIC + " dev/pelsatix/capacity/CapacityVisual.fromTank"
            + "(Lnet/neoforged/neoforge/fluids/capability/templates/FluidTank;)D",
            call.getOpcode() + " " + call.owner + "." + call.name + call.desc);
        // The NOP comes directly after the new call, so the I2D is removed and fromTank returns
        // the double itself.
        assertEquals(NOP, call.getNext().getOpcode());
        assertThrows(IllegalStateException.class,
            () -> guard.postApply("Casting", casting(6), "mixin.CastingCapacityMixin", null));
    }
}
