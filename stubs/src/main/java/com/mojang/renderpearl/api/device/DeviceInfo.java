// Stand-in for Minecraft's GPU device description (not served by any registry).
package com.mojang.renderpearl.api.device;

public record DeviceInfo(String name, String vendorName, String backendName, String driverInfo, boolean isZZeroToOne) {
}
