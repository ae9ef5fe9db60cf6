// Stand-in for the game host (1.21.1): only what the mod and the example host call.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix4f;

public class PoseStack {
    public record Pose(Matrix4f pose) {}

    private final Deque<Pose> stack = new ArrayDeque<>();

    public PoseStack() { stack.push(new Pose(new Matrix4f())); }

    public void pushPose() { stack.push(new Pose(new Matrix4f(last().pose()))); }

    public void popPose() { stack.pop(); }

    public void translate(double x, double y, double z) { last().pose().translate((float) x, (float) y, (float) z); }

    public Pose last() { return stack.peek(); }
}
