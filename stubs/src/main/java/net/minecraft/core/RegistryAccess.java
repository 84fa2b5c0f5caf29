// Stand-in for Minecraft's RegistryAccess (not served by any registry): the registries of a
// connection; stacks are encoded against the built-in ones.
package net.minecraft.core;

public interface RegistryAccess {
    RegistryAccess BUILT_IN = new RegistryAccess() {
    };
}
