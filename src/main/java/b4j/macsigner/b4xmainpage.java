/*
 * Backs the program's main page. innerInitialize builds the page's FxBA, shares one reflected sub
 * table across instances, then raises class_globals to create the key holder and the dialog. The
 * page also holds the program's log, deletes folder trees and runs external processes. RunProcess
 * is a resumable sub that logs the process's merged output and resolves to a _runprocessresult
 * carrying the exit code.
 */
package b4j.macsigner;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4j.objects.FxBA;

import java.lang.reflect.Method;
import java.util.HashMap;

public class b4xmainpage extends B4AClass.ImplB4AClass {
    /**
     * Filled by the first instance's loadHtSubs and handed to every later FxBA, so the class is
     * reflected only once.
     */
    public static HashMap<String, Method> htSubs;
    private void innerInitialize(BA _ba) throws Exception {
        // Only the first initialize builds a BA, but every call reaches class_globals below, so a
        // second call replaces _keycreator1 and _dialog with fresh objects.
        if (ba == null) {
            ba = new FxBA("b4j.macsigner", "b4j.macsigner.b4xmainpage", this);
            if (htSubs == null) {
                ba.loadHtSubs(this.getClass());
                htSubs = ba.htSubs;
            }
            ba.htSubs = htSubs;
        }
        // This must follow the BA setup, because the event is looked up in ba.htSubs; it runs
        // _class_globals.
        ba.raiseEvent2(null, true, "class_globals", false);
    }

public b4j.macsigner.keycreator _keycreator1 = null;
public b4j.macsigner.b4xdialog _dialog = null;
public String  _class_globals() throws Exception{
_keycreator1 = new b4j.macsigner.keycreator();
_dialog = new b4j.macsigner.b4xdialog();
return "";
}
public String  _initialize(anywheresoftware.b4a.BA _ba) throws Exception{
innerInitialize(_ba);
return "";
}
public String  _mylog(String _s) throws Exception{
// main._mylog forwards here too, so every line the program logs takes this path.
anywheresoftware.b4a.keywords.Common.LogImpl("", _s, 0);
return "";
}
/**
 * Deletes the folder with all the files and folders in it.
 */
public String  _recursivedelete(String _folder) throws Exception{
// Entries are bare names, so each one is resolved against _folder before it is tested or deleted.
BA.IterableList _files = anywheresoftware.b4a.keywords.Common.File.ListFiles(_folder);
String _f = "";
for (int _i = 0; _i < _files.getSize(); _i++) {
_f = BA.ObjectToString(_files.Get(_i));
// Subfolders are emptied by recursion first, because java.io.File.delete cannot remove a folder
// that still holds entries.
if (anywheresoftware.b4a.keywords.Common.File.IsDirectory(_folder,_f)) { 
_recursivedelete(anywheresoftware.b4a.keywords.Common.File.Combine(_folder,_f));
 }else {
anywheresoftware.b4a.keywords.Common.File.Delete(_folder,_f);
 };
}
// With an empty name the path is _folder itself, so this removes the folder that is now empty.
anywheresoftware.b4a.keywords.Common.File.Delete(_folder,"");
return "";
}
/**
 * Runs _exe with _args in _workingdir, logs its output and resolves to its exit code.
 */
public anywheresoftware.b4a.keywords.Common.ResumableSubWrapper  _runprocess(String _exe,String _workingdir,anywheresoftware.b4a.objects.collections.List _args) throws Exception{
// The body has no wait point, so the process is started, read and waited for inside this call.
// Callers therefore get a sub that has already completed.
ResumableSub_RunProcess rsub = new ResumableSub_RunProcess(this,_exe,_workingdir,_args);
rsub.resume(ba, null);
return (anywheresoftware.b4a.keywords.Common.ResumableSubWrapper) AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.keywords.Common.ResumableSubWrapper(), rsub);
}
public static class ResumableSub_RunProcess extends BA.ResumableSub {
public ResumableSub_RunProcess(b4j.macsigner.b4xmainpage parent,String _exe,String _workingdir,anywheresoftware.b4a.objects.collections.List _args) {
this.parent = parent;
this._exe = _exe;
this._workingdir = _workingdir;
this._args = _args;
}
b4j.macsigner.b4xmainpage parent;
String _exe;
String _workingdir;
anywheresoftware.b4a.objects.collections.List _args;
/**
 * Holds the executable first and then each argument as its own string, so no shell splits or
 * expands them.
 */
java.util.ArrayList<String> _command = new java.util.ArrayList<>();
Process _p = null;
String _out = "";
b4j.macsigner.packager._runprocessresult _r = null;

@Override
public void resume(BA ba, Object[] result) throws Exception{
// Setting -1 marks the sub finished; with no wait point, resume is entered only once.
this.state = -1;
_command.add(_exe);
for (int _i = 0; _i < _args.getSize(); _i++) {
_command.add(BA.ObjectToString(_args.Get(_i)));
}
// Merging stderr into stdout lets one read drain both, so the child cannot stall on a full error
// pipe.
_p = new ProcessBuilder(_command).directory(new java.io.File(_workingdir)).redirectErrorStream(true).start();
// Reads until the child closes its output, decoding with the default charset. For example, output
// "done\n" is trimmed to "done", and an all-blank output is not logged.
_out = new String(_p.getInputStream().readAllBytes()).trim();
if (_out.length()>0) { 
parent._mylog(_out);
 };
_r = new b4j.macsigner.packager._runprocessresult();
// A nonzero exit code is returned, not thrown, so callers must check ExitCode themselves.
_r.ExitCode = _p.waitFor();
anywheresoftware.b4a.keywords.Common.ReturnFromResumableSub(this, _r);
}
}
}
