// Stand-in for the B4X runtime's wrapper of a Java object.
package anywheresoftware.b4a;

public class AbsObjectWrapper<T> {
    private T object;

    public T getObject() {
        // An unset object gives null in this stub, while the B4X wrapper throws.
        return object;
    }

    @SuppressWarnings("unchecked")
    public static AbsObjectWrapper<?> ConvertToWrapper(AbsObjectWrapper<?> wrapper, Object o) {
        ((AbsObjectWrapper<Object>) wrapper).object = o;
        return wrapper;
    }
}
