// Stand-in for GeckoLib's GeoBone: a plain bone that keeps its transform and visibility.
package software.bernie.geckolib.cache.object;

import java.util.ArrayList;
import java.util.List;
import org.joml.Vector3d;

public class GeoBone {
    private final String name;
    private final List<GeoBone> children = new ArrayList<>();
    private boolean hidden;
    private boolean childrenHidden;
    private float posX, posY, posZ;
    private float pivotX, pivotY, pivotZ;
    private float rotX, rotY, rotZ;
    private float scaleX = 1.0F, scaleY = 1.0F, scaleZ = 1.0F;

    public GeoBone(GeoBone parent, String name) {
        this.name = name;
        if (parent != null) {
            parent.children.add(this);
        }
    }

    public String getName() { return this.name; }
    public List<GeoBone> getChildBones() { return this.children; }

    public boolean isHidden() { return this.hidden; }
    public void setHidden(boolean hidden) { this.hidden = hidden; }
    public boolean isHidingChildren() { return this.childrenHidden; }
    public void setChildrenHidden(boolean hideChildren) { this.childrenHidden = hideChildren; }

    public float getPosX() { return this.posX; }
    public float getPosY() { return this.posY; }
    public float getPosZ() { return this.posZ; }
    /**
     * Only stores the value, while GeckoLib's position setters also mark the bone's position as
     * changed.
     */
    public void setPosX(float value) { this.posX = value; }
    public void setPosY(float value) { this.posY = value; }
    public void setPosZ(float value) { this.posZ = value; }

    public float getPivotX() { return this.pivotX; }
    public float getPivotY() { return this.pivotY; }
    public float getPivotZ() { return this.pivotZ; }
    public void setPivotX(float value) { this.pivotX = value; }
    public void setPivotY(float value) { this.pivotY = value; }
    public void setPivotZ(float value) { this.pivotZ = value; }

    public float getRotX() { return this.rotX; }
    public float getRotY() { return this.rotY; }
    public float getRotZ() { return this.rotZ; }
    /**
     * The rotation setters only store too, while GeckoLib's also mark the rotation as changed.
     */
    public void setRotX(float value) { this.rotX = value; }
    public void setRotY(float value) { this.rotY = value; }
    public void setRotZ(float value) { this.rotZ = value; }

    public float getScaleX() { return this.scaleX; }
    public float getScaleY() { return this.scaleY; }
    public float getScaleZ() { return this.scaleZ; }
    /**
     * Scale setters likewise only store, while GeckoLib's mark the scale as changed.
     */
    public void setScaleX(float value) { this.scaleX = value; }
    public void setScaleY(float value) { this.scaleY = value; }
    public void setScaleZ(float value) { this.scaleZ = value; }

    /** Nothing is rendered, so no world-space matrix is ever computed: the origin. */
    public Vector3d getWorldPosition() {
        return new Vector3d();
    }
}
