// Stand-in for the B4X runtime's base of compiled classes.
package anywheresoftware.b4a;

public interface B4AClass {
    abstract class ImplB4AClass {
        public BA ba;
    }
}
