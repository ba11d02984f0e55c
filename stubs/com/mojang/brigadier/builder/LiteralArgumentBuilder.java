// Stand-in for Brigadier's LiteralArgumentBuilder: only what this mod calls.
package com.mojang.brigadier.builder;

public class LiteralArgumentBuilder {
}
