// Stand-in for Minecraft 1.21.1 / NeoForge 21.1, not the real class: only what CraftoGram calls.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

/** Translation only; z is ignored. */
public class PoseStack {
    private final Deque<double[]> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.push(new double[2]);
    }

    public void pushPose() {
        poses.push(poses.peek().clone());
    }

    public void popPose() {
        poses.pop();
    }

    public void translate(double x, double y, double z) {
        poses.peek()[0] += x;
        poses.peek()[1] += y;
    }

    public int x() {
        return (int) Math.floor(poses.peek()[0]);
    }

    public int y() {
        return (int) Math.floor(poses.peek()[1]);
    }
}
