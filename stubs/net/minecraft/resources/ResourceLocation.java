// Stand-in for the game host (1.21.1): only what the mod and the example host call.
package net.minecraft.resources;

public record ResourceLocation(String namespace, String path) {
    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        return new ResourceLocation(namespace, path);
    }

    /** namespace:path (namespace defaults to minecraft); null when a character is not allowed. */
    public static ResourceLocation tryParse(String id) {
        int i = id.indexOf(':');
        String ns = i < 0 ? "minecraft" : id.substring(0, i), path = id.substring(i + 1);
        if (ns.isEmpty() || !ns.matches("[a-z0-9_.-]+") || !path.matches("[a-z0-9_./-]*")) return null;
        return new ResourceLocation(ns, path);
    }

    @Override public String toString() { return namespace + ":" + path; }
}
