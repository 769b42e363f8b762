// Stand-in for NeoForge's mod loading: applies the mixin configs of META-INF/neoforge.mods.toml
// and constructs the @Mod class. It defines the classes Mixin changes, its parent all others.
package net.neoforged.fml.loading;

import java.io.*;
import java.net.URL;
import java.util.*;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.fml.common.Mod;
import net.satisfy.farm_and_charm.core.recipe.StoveRecipe;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.launch.platform.container.*;
import org.spongepowered.asm.mixin.MixinEnvironment.Phase;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.*;
import org.spongepowered.asm.service.*;
import org.spongepowered.asm.util.IConsumer;
import org.tomlj.Toml;

public final class ModLauncher extends ClassLoader {
    private final IMixinTransformer transformer;
    public final Object mod;

    public ModLauncher(String modClass) throws Exception {
        super(ModLauncher.class.getClassLoader());
        MixinBootstrap.init();
        var toml = Toml.parse(getParent().getResourceAsStream("META-INF/neoforge.mods.toml"));
        var configs = toml.getArrayOrEmpty("mixins");
        for (int i = 0; i < configs.size(); i++) {
            Mixins.addConfiguration(configs.getTable(i).getString("config"));
        }
        var service = (Service) MixinService.getService();
        service.phases.accept(Phase.DEFAULT);
        transformer = service.transformer;
        var type = loadClass(modClass);
        var annotation = type.getAnnotation(Mod.class);
        String id = annotation == null ? null : annotation.value();
        // Only the first [[mods]] table is compared here, while a NeoForge mods.toml may declare
        // several mods.
        String declared = toml.getArray("mods").getTable(0).getString("modId");
        if (!declared.equals(id)) {
            throw new IllegalStateException("Mod class " + modClass + " has @Mod id " + id
                + ", but neoforge.mods.toml declares modId " + declared);
        }
        // Only a no-argument constructor is used here, while NeoForge can also pass a mod
        // constructor arguments such as the mod's event bus and container.
        mod = type.getDeclaredConstructor().newInstance();
    }

    @Override protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        var loaded = findLoadedClass(name);
        if (loaded != null) return loaded;
        try (var in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (in != null) {
                byte[] bytes = in.readAllBytes();
                byte[] woven = transformer.transformClassBytes(name, name, bytes);
                if (!Arrays.equals(bytes, woven)) return defineClass(name, woven, 0, woven.length);
            }
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
        return super.loadClass(name, resolve);
    }

    /** Gives what a new stove makes of the recipes {@code result=item+item} and other items. */
    public String cook(String... args) throws Exception {
        var recipes = new ArrayList<RecipeHolder<StoveRecipe>>();
        var inputs = new NonNullList<ItemStack>();
        for (var arg : args) {
            var parts = arg.split("=", 2);
            if (parts.length == 1) inputs.add(new ItemStack(arg));
            else recipes.add(new RecipeHolder<>(parts[0], new StoveRecipe(new ItemStack(parts[0]),
                Arrays.stream(parts[1].split("\\+")).map(ItemStack::new).toList())));
        }
        var stove = loadClass("net.satisfy.farm_and_charm.core.block.entity.StoveBlockEntity")
            .getConstructor().newInstance();
        var recipe = (StoveRecipe) stove.getClass().getMethod("getRecipe", List.class, NonNullList.class)
            .invoke(stove, recipes, inputs);
        return recipe == null ? "none" : recipe.result().id();
    }

    /** The start: the first argument is the mod class, the rest go to the stove. */
    public static void main(String[] args) throws Exception {
        System.out.println(new ModLauncher(args[0]).cook(Arrays.copyOfRange(args, 1, args.length)));
    }

    /** Mixin's service for the class path. */
    public static final class Service extends MixinServiceAbstract
            implements IClassBytecodeProvider, IClassProvider, IGlobalPropertyService {
        private record Key(String name) implements IPropertyKey {}

        private final Map<IPropertyKey, Object> properties = new HashMap<>();
        private IMixinTransformer transformer;
        private IConsumer<Phase> phases;

        @Override public String getName() { return "NeoForge stand-in"; }
        @Override public boolean isValid() { return true; }
        @Override public IClassProvider getClassProvider() { return this; }
        @Override public IClassBytecodeProvider getBytecodeProvider() { return this; }
        @Override public ITransformerProvider getTransformerProvider() { return null; }
        @Override public IClassTracker getClassTracker() { return null; }
        @Override public IMixinAuditTrail getAuditTrail() { return null; }
        @Override public Collection<String> getPlatformAgents() { return List.of(); }
        @Override public IContainerHandle getPrimaryContainer() { return new ContainerHandleVirtual(getName()); }
        @Override public InputStream getResourceAsStream(String name) {
            return Service.class.getClassLoader().getResourceAsStream(name);
        }
        @Override public void offer(IMixinInternal internal) {
            if (internal instanceof IMixinTransformerFactory factory) transformer = factory.createTransformer();
            super.offer(internal);
        }
        @Override public void wire(Phase phase, IConsumer<Phase> phaseConsumer) {
            super.wire(phase, phaseConsumer);
            phases = phaseConsumer;
        }

        @Override public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException {
            return getClassNode(name, true, 0);
        }
        @Override public ClassNode getClassNode(String name, boolean transform)
                throws ClassNotFoundException, IOException {
            return getClassNode(name, transform, 0);
        }
        @Override public ClassNode getClassNode(String name, boolean transform, int readerFlags)
                throws ClassNotFoundException, IOException {
            try (var in = getResourceAsStream(name.replace('.', '/') + ".class")) {
                if (in == null) throw new ClassNotFoundException(name);
                var node = new ClassNode();
                new ClassReader(in).accept(node, readerFlags);
                return node;
            }
        }

        @Override public URL[] getClassPath() { return new URL[0]; }
        @Override public Class<?> findClass(String name) throws ClassNotFoundException {
            return findClass(name, true);
        }
        @Override public Class<?> findClass(String name, boolean init) throws ClassNotFoundException {
            return Class.forName(name, init, Service.class.getClassLoader());
        }
        @Override public Class<?> findAgentClass(String name, boolean init) throws ClassNotFoundException {
            return findClass(name, init);
        }

        @Override public IPropertyKey resolveKey(String name) { return new Key(name); }
        @Override public <T> T getProperty(IPropertyKey key) { return getProperty(key, null); }
        @Override public void setProperty(IPropertyKey key, Object value) { properties.put(key, value); }
        @SuppressWarnings("unchecked")
        @Override public <T> T getProperty(IPropertyKey key, T fallback) {
            return (T) properties.getOrDefault(key, fallback);
        }
        @Override public String getPropertyString(IPropertyKey key, String fallback) {
            return String.valueOf(getProperty(key, fallback));
        }
    }
}
