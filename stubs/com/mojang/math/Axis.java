// Stand-in for Minecraft's Axis: only what this mod calls.
package com.mojang.math;

public class Axis {
}
