// Stand-in for the B4X runtime's keywords: resumable subs and their message loop, files, bytes,
// lists and the log.
package anywheresoftware.b4a.keywords;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;
import java.util.ArrayDeque;
import java.util.concurrent.Callable;

public class Common {
    public static final boolean True = true, False = false;
    private static final ArrayDeque<Callable<Object>> messages = new ArrayDeque<>();

    public static class ResumableSubWrapper extends AbsObjectWrapper<BA.ResumableSub> {
    }

    /**
     * Makes rs resume with the awaited sub's result once that sub returns. The resume is queued,
     * never run here: rs sets its next state after this call.
     */
    public static void WaitFor(String event, BA ba, BA.ResumableSub rs, Object sender) {
        // The event name is ignored in this stub, so any awaited sub resumes rs with its result.
        // The B4X runtime matches the event name and the sender.
        BA.ResumableSub awaited = ((ResumableSubWrapper) sender).getObject();
        awaited.waiter = rs;
        awaited.waiterBa = ba;
        if (awaited.completed) post(awaited);
    }

    public static void ReturnFromResumableSub(BA.ResumableSub rs, Object value) {
        rs.completed = true;
        rs.result = value;
        if (rs.waiter != null) post(rs);
    }

    private static void post(BA.ResumableSub awaited) {
        messages.add(() -> {
            awaited.waiter.resume(awaited.waiterBa, new Object[] {awaited.result});
            return null;
        });
    }

    /** Runs the queued resumes until none is left: nothing else in this program queues messages. */
    public static void StartMessageLoop(BA ba) throws Exception {
        while (!messages.isEmpty()) messages.poll().call();
    }

    public static class File {
        public static String Combine(String dir, String name) {
            return new java.io.File(dir, name).toString();
        }

        public static String GetName(String path) {
            return new java.io.File(path).getName();
        }

        public static String GetFileParent(String path) {
            return new java.io.File(path).getParent();
        }

        public static boolean Exists(String dir, String name) {
            return new java.io.File(dir, name).exists();
        }

        public static boolean IsDirectory(String dir, String name) {
            return new java.io.File(dir, name).isDirectory();
        }

        public static boolean Delete(String dir, String name) {
            return new java.io.File(dir, name).delete();
        }

        public static anywheresoftware.b4a.objects.collections.List ListFiles(String dir) {
            return ArrayToList(new java.io.File(dir).list());
        }

        public static AbsObjectWrapper<?> OpenInput(String dir, String name) throws java.io.IOException {
            return AbsObjectWrapper.ConvertToWrapper(new AbsObjectWrapper<>(),
                    new java.io.FileInputStream(new java.io.File(dir, name)));
        }
    }

    public static class Bit {
        /** Reads the stream to its end and closes it. */
        public static byte[] InputStreamToBytes(java.io.InputStream in) throws java.io.IOException {
            try (in) {
                return in.readAllBytes();
            }
        }
    }

    public static String BytesToString(byte[] data, int start, int length, String charset) throws Exception {
        return new String(data, start, length, charset);
    }

    public static char Chr(int code) {
        return (char) code;
    }

    public static anywheresoftware.b4a.objects.collections.List ArrayToList(Object[] items) {
        anywheresoftware.b4a.objects.collections.List list = new anywheresoftware.b4a.objects.collections.List();
        list.Initialize();
        for (Object item : items) list.Add(item);
        return list;
    }

    /**
     * The format is ignored in this stub, unlike B4X smart strings, which apply number and date
     * formats.
     */
    public static String SmartStringFormatter(String format, Object value) {
        return BA.ObjectToString(value);
    }

    public static void LogImpl(String id, String message, int color) {
        System.out.println(message);
    }
}
