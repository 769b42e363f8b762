/*
 * Decides, for each mixin in its config, whether to apply it by reading the target class's
 * bytecode, and patches the casting target after its mixin is applied. shouldApplyMixin loads the
 * target's ClassNode through the Mixin bytecode provider and looks for a marker method name,
 * string constant, call or int constant that shows the fix is already there. Any failure during
 * that inspection is rethrown as an IllegalStateException, which stops loading instead of silently
 * skipping. postApply acts only after CastingCapacityMixin: it turns FluidTank.getFluidAmount
 * calls that feed LerpedFloat.chase into static CapacityVisual.fromTank calls, and it requires one
 * or two such rewrites.
 */
package dev.pelsatix.stove;

import java.util.List;
import java.util.Set;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.service.MixinService;

/**
 * Skips each mixin whose fix is already present in its target class.
 */
public final class ExistingPatchGuard implements IMixinConfigPlugin {
    @Override public void onLoad(String packageName) {}
    @Override public String getRefMapperConfig() { return null; }
    @Override public boolean shouldApplyMixin(String target, String mixin) {
        try {
            var node = MixinService.getService()
                .getBytecodeProvider().getClassNode(target, false);
            // The first matching rule returns. A mixin whose name matches no rule, or whose marker
            // is absent, falls through to true.
            for (var method : node.methods) {
                // A method with this exact name already in the target counts as the fix being
                // present.
                if (mixin.endsWith("CorpseMenuMixin")
                    && method.name.equals("steamsteel$ensureCorpseEntity")) return false;
                if (mixin.endsWith("StonelingDropsMixin")
                    && method.name.equals("onLivingDrops")) {
                    // Any "quark:stoneling" string constant anywhere in onLivingDrops skips the
                    // mixin.
                    for (var instruction : method.instructions.toArray()) {
                        if (instruction instanceof LdcInsnNode value
                            && "quark:stoneling".equals(value.cst)) return false;
                    }
                }
                if (mixin.endsWith("StoveRecipeMixin")
                    && method.name.equals("getRecipe")) {
                    // If getRecipe already calls any method named getIngredients, the recipe mixin
                    // is not applied.
                    for (var instruction : method.instructions.toArray()) {
                        if (instruction instanceof MethodInsnNode call
                            && call.name.equals("getIngredients")) return false;
                    }
                }
                if (mixin.endsWith("CastingCapacityMixin")
                    && method.name.equals("<init>")) {
                    boolean hasOriginalCapacity = false;
                    boolean hasCapacity = false;
                    for (var instruction : method.instructions.toArray()) {
                        // Only BIPUSH and SIPUSH operands are checked; ints loaded by LDC or
                        // ICONST are not seen.
                        if (instruction instanceof IntInsnNode constant) {
                            hasOriginalCapacity |= constant.operand == 144;
                            hasCapacity |= constant.operand == 1000;
                        }
                    }
                    // 144 takes priority, so a constructor holding both 144 and 1000 still gets
                    // the mixin.
                    if (hasOriginalCapacity) {
                        return true;
                    }
                    if (hasCapacity) {
                        return false;
                    }
                    // Neither constant means the constructor has an unknown shape, so loading
                    // fails instead of guessing.
                    throw new IllegalStateException("Casting capacity constructor changed");
                }
            }
            return true;
        } catch (Exception e) {
            // This also catches the IllegalStateException thrown above and wraps it with the
            // target name.
            throw new IllegalStateException("Cannot inspect existing implementation: " + target, e);
        }
    }
    @Override public void acceptTargets(Set<String> mine, Set<String> others) {}
    @Override public List<String> getMixins() { return null; }
    @Override public void preApply(String target, ClassNode node, String mixin, IMixinInfo info) {}
    /**
     * Replaces each tank amount that is widened to double and passed to a LerpedFloat chase
     * with a call to CapacityVisual.fromTank.
     */
    @Override public void postApply(String target, ClassNode node, String mixin, IMixinInfo info) {
        // Every other mixin leaves the class untouched.
        if (!mixin.endsWith("CastingCapacityMixin")) return;
        int changed = 0;
        for (var method : node.methods) {
            for (var instruction : method.instructions.toArray()) {
                if (!(instruction instanceof MethodInsnNode fluid)) continue;
                if (!fluid.owner.equals("net/neoforged/neoforge/fluids/capability/templates/FluidTank")
                    || !fluid.name.equals("getFluidAmount") || !fluid.desc.equals("()I")) continue;
                AbstractInsnNode next = fluid.getNext();
                while (next != null && next.getOpcode() < 0) next = next.getNext();
                // Only an amount that is immediately widened from int to double is a candidate.
                if (next == null || next.getOpcode() != Opcodes.I2D) continue;
                boolean feedsChase = false;
                int seen = 0;
                var scan = next.getNext();
                // Only the next six real instructions are searched for chase. If chase is the
                // seventh, the call is left alone.
                while (scan != null && seen < 6) {
                    if (scan.getOpcode() < 0) {
                        scan = scan.getNext();
                        continue;
                    }
                    seen++;
                    if (scan instanceof MethodInsnNode visual
                        && visual.owner.equals("net/createmod/catnip/animation/LerpedFloat")
                        && visual.name.equals("chase")) {
                        feedsChase = true;
                        break;
                    }
                    scan = scan.getNext();
                }
                if (!feedsChase) continue;
                // The FluidTank receiver already on the stack becomes fromTank's single argument.
                // fromTank returns a double, so the I2D removed below would otherwise convert a
                // value of the wrong type.
                fluid.setOpcode(Opcodes.INVOKESTATIC);
                fluid.owner = "dev/pelsatix/capacity/CapacityVisual";
                fluid.name = "fromTank";
                fluid.desc = "(Lnet/neoforged/neoforge/fluids/capability/templates/FluidTank;)D";
                fluid.itf = false;
                method.instructions.remove(next);
                changed++;
            }
        }
        // Zero rewrites, or more than two, fails class loading.
        if (changed < 1 || changed > 2) {
            throw new IllegalStateException("Expected one or two casting visual arguments, found " + changed);
        }
    }
}
