// Stand-in for the B4X runtime's List.
package anywheresoftware.b4a.objects.collections;

import anywheresoftware.b4a.BA;
import java.util.ArrayList;

/**
 * Unlike the B4X runtime's List, this stub offers only Initialize, Add, Get and getSize.
 */
public class List implements BA.IterableList {
    private ArrayList<Object> items;

    public void Initialize() {
        items = new ArrayList<>();
    }

    public void Add(Object item) {
        items.add(item);
    }

    public Object Get(int index) {
        return items.get(index);
    }

    public int getSize() {
        return items.size();
    }
}
