/*
 * Entry point: builds a BA, runs AppStart, pumps the message loop, then exits with _exitcode.
 * AppStart copies args[3] and args[4] onto the main page's key holder. It then starts
 * codesign._sign with args[0], args[1] and args[2] and waits for the Boolean result that decides
 * the exit code.
 */
package b4j.macsigner;

import anywheresoftware.b4a.BA;

public class main {
public static BA ba;
/**
 * Stays 1 unless AppStart resumes with success, so a sign that never completes exits with 1.
 */
public static int _exitcode = 1;
/**
 * Signs <package folder>/<app name>.app. Arguments: package folder, keys folder, app name, private
 * key file, password. Exits with 0 when signing succeeded.
 */
public static void main(String[] args) throws Exception{
ba = new BA("b4j.macsigner", "b4j.macsigner.main", null);
new ResumableSub_AppStart(args).resume(ba, null);
anywheresoftware.b4a.keywords.Common.StartMessageLoop(ba);
System.exit(_exitcode);
}
public static class ResumableSub_AppStart extends BA.ResumableSub {
public ResumableSub_AppStart(String[] _args) {
this._args = _args;
}
String[] _args;
b4j.macsigner.codesign _codesign = null;
boolean _success = false;

@Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
        switch (state) {
            case 0:
this.state = -1;
// Fewer than five arguments throws here, before any signing starts.
b4j.macsigner.b4xpages._mainpage()._keycreator1._privatekeyfile = _args[3];
b4j.macsigner.b4xpages._mainpage()._keycreator1._password = _args[4];
_codesign = new b4j.macsigner.codesign();
_codesign._initialize(ba);
anywheresoftware.b4a.keywords.Common.WaitFor("complete", ba, this, _codesign._sign(_args[0],_args[1],_args[2]));
this.state = 1;
return;
case 1:
this.state = -1;
_success = (Boolean) result[0];
_mylog("Signed: "+BA.ObjectToString(_success));
_exitcode = _success ? 0 : 1;
return;
};
}
}
}
public static String  _mylog(String _s) throws Exception{
b4j.macsigner.b4xpages._mainpage()._mylog(_s);
return "";
}
}
