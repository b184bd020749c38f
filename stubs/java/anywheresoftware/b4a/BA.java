// Stand-in for the B4X runtime's BA class: the sub table, class-globals event and resumable subs
// that the project's classes call.
package anywheresoftware.b4a;

import java.lang.reflect.Method;
import java.util.HashMap;

public class BA {
    public static final ThreadLocal<Object> senderHolder = new ThreadLocal<>();
    public HashMap<String, Method> htSubs;
    private final Object target;

    public BA(String packageName, String className, Object target) {
        this.target = target;
    }

    /** Maps each sub "_name" of the class to "name". */
    public void loadHtSubs(Class<?> c) {
        htSubs = new HashMap<>();
        for (Method m : c.getDeclaredMethods())
            if (m.getName().startsWith("_")) htSubs.put(m.getName().substring(1), m);
    }

    /** Calls the target's "_event" sub with the given parameters, or returns null when it has none. */
    public Object raiseEvent2(Object sender, boolean allowDuringPause, String event, boolean throwErrorIfMissingSub,
            Object... params) throws Exception {
        // Sender, allowDuringPause and throwErrorIfMissingSub are ignored in this stub, so a
        // missing sub always gives null. The B4X runtime throws when throwErrorIfMissingSub is
        // true.
        Method m = htSubs.get(event);
        return m == null ? null : m.invoke(target, params);
    }

    public static boolean isShellModeRuntimeCheck(BA ba) {
        return false;
    }

    public static String ObjectToString(Object o) {
        return String.valueOf(o);
    }

    public interface SubDelegator {
        Object SubNotFound = new Object();

        Object callSub(String sub, Object sender, Object[] args) throws Exception;
    }

    public interface IterableList {
        int getSize();

        Object Get(int index);
    }

    /** A sub that waits: resume runs it from its state until it waits or returns. */
    public abstract static class ResumableSub {
        public int state;
        /** Set by ReturnFromResumableSub. */
        public boolean completed;
        public Object result;
        /** The sub waiting for this one, and the BA it resumes with. */
        public ResumableSub waiter;
        public BA waiterBa;

        public abstract void resume(BA ba, Object[] result) throws Exception;
    }
}
