// Stand-in for GeckoLib's DataTicket: a typed key for AnimationState data.
package software.bernie.geckolib.core.object;

public class DataTicket<D> {
    private final String id;
    private final Class<? extends D> objectType;

    public DataTicket(String id, Class<? extends D> objectType) {
        this.id = id;
        this.objectType = objectType;
    }

    @Override
    public String toString() {
        return "DataTicket{" + this.id + ": " + this.objectType.getSimpleName() + "}";
    }
}
