// Stand-in for the NeoForge loader (1.21.1): only what the mod and the example host call.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.neoforged.bus.api.Event;

/** Posted once for each stage of drawing the world in a frame. */
public class RenderLevelStageEvent extends Event {
    private final Stage stage;
    private final PoseStack poseStack;
    private final Camera camera;

    public RenderLevelStageEvent(Stage stage, PoseStack poseStack, Camera camera) {
        this.stage = stage;
        this.poseStack = poseStack;
        this.camera = camera;
    }

    public Stage getStage() { return stage; }
    public PoseStack getPoseStack() { return poseStack; }
    public Camera getCamera() { return camera; }

    public enum Stage { AFTER_SKY, AFTER_SOLID_BLOCKS, AFTER_TRANSLUCENT_BLOCKS, AFTER_LEVEL }
}
