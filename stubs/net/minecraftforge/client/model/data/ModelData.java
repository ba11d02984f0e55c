// Stand-in for Forge's ModelData: only what this mod calls.
package net.minecraftforge.client.model.data;

public class ModelData {
}
