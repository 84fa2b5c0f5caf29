// Stand-in for Fabric Loader's client entrypoint interface (net.fabricmc:fabric-loader).
package net.fabricmc.api;

@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
