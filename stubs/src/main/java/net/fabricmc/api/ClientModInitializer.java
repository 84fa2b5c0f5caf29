// Stand-in for Fabric Loader's client entrypoint interface (net.fabricmc:fabric-loader, not served here).
package net.fabricmc.api;

@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
