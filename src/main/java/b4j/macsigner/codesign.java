/*
 * Signs a macOS app bundle and zips it by running the security, codesign and ditto command-line
 * tools through the main page's _runprocess. _sign is the entry point. It checks that the
 * certificate file is in the keys folder, reads the identity name from it with _findcertificateid
 * and rebuilds a dedicated keychain. It then awaits _signfiles, _verifysignature and _ditto in
 * that order, returning false at the first failure. Each waiting step is a resumable object: its
 * resume method advances a state number, returns at every wait and is called again with the
 * process result in result[0]. _initialize must run first, because it sets ba and points _mainpage
 * at the shared main page.
 */
package b4j.macsigner;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4j.objects.FxBA;

import java.lang.reflect.Method;
import java.util.HashMap;

public class codesign extends B4AClass.ImplB4AClass implements BA.SubDelegator{
    /**
     * Shared by all instances: the first instance loads the sub table by reflection, and later
     * instances reuse it.
     */
    public static HashMap<String, Method> htSubs;
    private void innerInitialize(BA _ba) throws Exception {
        if (ba == null) {
            ba = new FxBA("b4j.macsigner", "b4j.macsigner.codesign", this);
            if (htSubs == null) {
                ba.loadHtSubs(this.getClass());
                htSubs = ba.htSubs;
            }
            ba.htSubs = htSubs;
        }
        // In shell mode the globals sub is called directly by reflection; otherwise it is raised
        // as the class_globals event. Either way the fields below get their starting values.
        if (BA.isShellModeRuntimeCheck(ba)) 
			   this.getClass().getMethod("_class_globals", b4j.macsigner.codesign.class).invoke(this, new Object[] {null});
        else
            ba.raiseEvent2(null, true, "class_globals", false);
    }

 public anywheresoftware.b4a.keywords.Common __c = null;
/**
 * Keychain name used by every security command and passed to codesign with --keychain, so the
 * identity is read from the keychain that _sign rebuilds.
 */
public String _keychainuser = "";
/**
 * Bare file name, checked for in the keys folder and passed as is to security import.
 */
public String _developercertificate = "";
public b4j.macsigner.b4xmainpage _mainpage = null;
public b4j.example.dateutils _dateutils = null;
public b4j.example.cssutils _cssutils = null;
public b4j.macsigner.main _main = null;
public b4j.macsigner.b4xpages _b4xpages = null;
public b4j.macsigner.b4xcollections _b4xcollections = null;
public b4j.macsigner.xuiviewsutils _xuiviewsutils = null;
public String  _class_globals() throws Exception{
_keychainuser = "b4j2";
_developercertificate = "developerID_application.cer";
_mainpage = new b4j.macsigner.b4xmainpage();
return "";
}
/**
 * resume runs until the first wait and returns, so the caller gets a wrapper to wait on for a
 * Boolean result.
 */
public anywheresoftware.b4a.keywords.Common.ResumableSubWrapper  _ditto(String _buildfolder) throws Exception{
ResumableSub_Ditto rsub = new ResumableSub_Ditto(this,_buildfolder);
rsub.resume(ba, null);
return (anywheresoftware.b4a.keywords.Common.ResumableSubWrapper) AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.keywords.Common.ResumableSubWrapper(), rsub);
}
public static class ResumableSub_Ditto extends BA.ResumableSub {
public ResumableSub_Ditto(b4j.macsigner.codesign parent,String _buildfolder) {
this.parent = parent;
this._buildfolder = _buildfolder;
}
b4j.macsigner.codesign parent;
String _buildfolder;
b4j.macsigner.packager._runprocessresult _r = null;

@Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
        switch (state) {
            case -1:
anywheresoftware.b4a.keywords.Common.ReturnFromResumableSub(this, null);
return;

// Example: for "/out/MyApp.app", ditto runs with folder "/out" and archives "MyApp.app" into
// "MyApp.zip", keeping the parent folder name inside the archive.
case 0:
this.state = -1;
// zip the app bundle next to it with ditto
anywheresoftware.b4a.keywords.Common.WaitFor("complete", ba, this, parent._mainpage._runprocess("ditto",anywheresoftware.b4a.keywords.Common.File.GetFileParent(_buildfolder),anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[]{"-c","-k","--keepParent",anywheresoftware.b4a.keywords.Common.File.GetName(_buildfolder),anywheresoftware.b4a.keywords.Common.File.GetName(_buildfolder).replace(".app",".zip")})));
// When ditto finishes, resume is called again and continues at state 2.
this.state = 2;
return;
case 2:
this.state = -1;
_r = (b4j.macsigner.packager._runprocessresult) result[0];
// The result is true only when ditto exited with code 0.
anywheresoftware.b4a.keywords.Common.ReturnFromResumableSub(this, _r.ExitCode==0);
return;
};
}
}
}
public void  _complete(b4j.macsigner.packager._runprocessresult _r) throws Exception{
}
public String  _findcertificateid(String _path) throws Exception{
byte[] _data = null;
String _s = "";
int _index = 0;
int _endindex = 0;
_data = anywheresoftware.b4a.keywords.Common.Bit.InputStreamToBytes((java.io.InputStream)(anywheresoftware.b4a.keywords.Common.File.OpenInput(_path,"").getObject()));
// ASCII decoding gives one character per byte, so indexes found in _s are also byte offsets into
// _data, which the slice below relies on.
_s = anywheresoftware.b4a.keywords.Common.BytesToString(_data,0,_data.length,"ASCII");
_index = _s.indexOf("Developer ID Application");
if (_index>-1) { 
// the certificate name ends where the next DER set (0x31, length 0x13) starts
_endindex = _s.indexOf(BA.ObjectToString(anywheresoftware.b4a.keywords.Common.Chr(49))+BA.ObjectToString(anywheresoftware.b4a.keywords.Common.Chr(19)),_index+1);
if (_endindex>-1) { 
// Example: if the label starts at offset 100 and the next 0x31 0x13 pair is at 160, the 60 bytes
// starting at 100 are returned, label included.
if (true) return anywheresoftware.b4a.keywords.Common.BytesToString(_data,_index,_endindex-_index,"utf8");
 };
 };
// An empty return means failure, and _sign then stops with false; the whole decoded text is also
// logged.
_mainpage._mylog("Failed to parse certificate file.");
anywheresoftware.b4a.keywords.Common.LogImpl("24063243",_s,0);
return "";
}
/**
 * The walk lists nested files first, and the bundle folder is appended last, so the folder is
 * signed after everything inside it. Example: for Out/MyApp.app holding Contents/lib/libz.dylib,
 * the list is [Out/MyApp.app/Contents/lib/libz.dylib, Out/MyApp.app]. When verifying,
 * Out/MyApp.app/Contents/MacOS/MyApp is added after that.
 */
public anywheresoftware.b4a.objects.collections.List  _findfilesthatneedtobesigned(String _folder,boolean _verifying,String _appname) throws Exception{
anywheresoftware.b4a.objects.collections.List _lst = null;
_lst = new anywheresoftware.b4a.objects.collections.List();
_lst.Initialize();
_findfilesthatneedtobesignedimpl(_folder,_lst,_verifying);
_lst.Add(_folder);
if (_verifying) { 
_lst.Add(anywheresoftware.b4a.keywords.Common.File.Combine(_folder,"Contents/MacOS/"+_appname));
 };
return _lst;
}
/**
 * Adds results to _lst in walk order; the string return is always empty.
 */
public String  _findfilesthatneedtobesignedimpl(String _folder,anywheresoftware.b4a.objects.collections.List _lst,boolean _verifying) throws Exception{
BA.IterableList _files = null;
int _i = 0;
String _path = "";
String _f = "";
_files = anywheresoftware.b4a.keywords.Common.File.ListFiles(_folder);
{
final int step5 = 1;
final int limit5 = _files.getSize()-1;
_i = 0 ;
for (;_i <= limit5 ;_i = _i + step5 ) {
_f = BA.ObjectToString(_files.Get(_i));
_path = anywheresoftware.b4a.keywords.Common.File.Combine(_folder,_f);
// Directories are entered unless they are named _CodeSignature or legal. Other entries are added
// only when the name ends in "dylib"; no dot before it is required.
if (anywheresoftware.b4a.keywords.Common.File.IsDirectory(_folder,_f)) { 
if ((_f).equals("_CodeSignature")) { 
// old signatures are removed before signing, kept when verifying
if (_verifying==anywheresoftware.b4a.keywords.Common.False) { 
// Deleting during the walk means signing starts with no old signature folders left in the tree.
b4j.macsigner.b4xpages._mainpage()._recursivedelete(_path);
 };
 }else if((_f).equals("legal")) { 
 // the legal folder is skipped
 }else {
_findfilesthatneedtobesignedimpl(_path,_lst,_verifying);
 };
 }else {
if (_f.endsWith("dylib")) { 
_lst.Add(_path);
 };
 };
 }
};
return "";
}
/**
 * The globals run inside innerInitialize assign a new page to _mainpage. The next line must come
 * after it to replace that page with the shared main page, whose _runprocess, dialog and key
 * creator the other methods use.
 */
public String  _initialize(anywheresoftware.b4a.BA _ba) throws Exception{
innerInitialize(_ba);
_mainpage = b4j.macsigner.b4xpages._mainpage();
return "";
}
public anywheresoftware.b4a.keywords.Common.ResumableSubWrapper  _sign(String _packagefolder,String _keysfolder,String _appname) throws Exception{
ResumableSub_Sign rsub = new ResumableSub_Sign(this,_packagefolder,_keysfolder,_appname);
rsub.resume(ba, null);
return (anywheresoftware.b4a.keywords.Common.ResumableSubWrapper) AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.keywords.Common.ResumableSubWrapper(), rsub);
}
public static class ResumableSub_Sign extends BA.ResumableSub {
public ResumableSub_Sign(b4j.macsigner.codesign parent,String _packagefolder,String _keysfolder,String _appname) {
this.parent = parent;
this._packagefolder = _packagefolder;
this._keysfolder = _keysfolder;
this._appname = _appname;
}
b4j.macsigner.codesign parent;
String _packagefolder;
String _keysfolder;
String _appname;
String _codesignidentity = "";
b4j.macsigner.packager._runprocessresult _r = null;
String _password = "";
anywheresoftware.b4a.objects.collections.List _allargs = null;
Object[] _args = null;
String _buildfolder = "";
boolean _success = false;
/**
 * The loop bounds and index are fields, so they survive between resume calls while each command is
 * awaited.
 */
int step22;
int limit22;
int i22;

@Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
        switch (state) {
            case -1:
anywheresoftware.b4a.keywords.Common.ReturnFromResumableSub(this, null);
return;

case 0:
this.state = 1;
if (true) break;

case 1:
//if
this.state = 4;
// If the certificate is missing, state 3 logs the expected path, shows a dialog and returns false.
if (anywheresoftware.b4a.keywords.Common.File.Exists(_keysfolder,parent._developercertificate)==anywheresoftware.b4a.keywords.Common.False) { 
this.state = 3;
}if (true) break;

case 3:
this.state = 4;
parent._mainpage._mylog(anywheresoftware.b4a.keywords.Common.File.Combine(_keysfolder,parent._developercertificate));
parent._mainpage._dialog._show("developerID_application.cer is missing.","Ok","","");
anywheresoftware.b4a.keywords.Common.ReturnFromResumableSub(this, false);
return;

case 4:
this.state = 5;
b4j.macsigner.main._mylog("Signing package...");
_codesignidentity = parent._findcertificateid(anywheresoftware.b4a.keywords.Common.File.Combine(_keysfolder,parent._developercertificate));
if (true) break;

case 5:
//if
this.state = 10;
// An empty identity means the certificate could not be parsed, so signing stops with false.
if ((_codesignidentity).equals("")) { 
this.state = 7;
}if (true) break;

case 7:
this.state = 10;
anywheresoftware.b4a.keywords.Common.ReturnFromResumableSub(this, false);
return;

case 10:
// The exit code of delete-keychain is never checked, so signing continues whether or not an
// earlier keychain existed.
this.state = 11;
// start from a fresh keychain
anywheresoftware.b4a.keywords.Common.WaitFor("complete", ba, this, parent._mainpage._runprocess("security",_keysfolder,anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[]{"delete-keychain",parent._keychainuser})));
this.state = 33;
return;
case 33:
this.state = 11;
// One password, taken from the key creator, is used to create and unlock the keychain, import the
// private key and set the partition list.
_r = (b4j.macsigner.packager._runprocessresult) result[0];
_password = parent._mainpage._keycreator1._password;
_allargs = new anywheresoftware.b4a.objects.collections.List();
_allargs.Initialize();
// Commands run in list order. Creating the keychain comes first because every later command names
// it.
_allargs.Add(new Object[]{"-v","create-keychain","-p",_password,parent._keychainuser});
_allargs.Add(new Object[]{"-v","import",parent._developercertificate,"-k",parent._keychainuser,"-A"});
_allargs.Add(new Object[]{"-v","import","AppleWWDRCA.cer","-k",parent._keychainuser,"-A"});
_allargs.Add(new Object[]{"-v","import","AppleWWDRCAG3.cer","-k",parent._keychainuser,"-A"});
_allargs.Add(new Object[]{"-v","unlock-keychain","-p",_password,parent._keychainuser});
_allargs.Add(new Object[]{"import",parent._mainpage._keycreator1._privatekeyfile,"-k",parent._keychainuser,"-P",_password,"-A"});
_allargs.Add(new Object[]{"set-keychain-settings","-t","9900000",parent._keychainuser});
_allargs.Add(new Object[]{"set-key-partition-list","-S","apple-tool:,apple:","-s","-k",_password,parent._keychainuser});
_allargs.Add(new Object[]{"list-keychains","-s",parent._keychainuser});
if (true) break;

case 11:
//for
this.state = 20;

            step22 = 1;
            // The loop works through states: 34 tests i22 against limit22, 13 runs one command, 36
            // stores the result, 14 checks it, and 35 increments i22. With the nine commands
            // above, limit22 is 8, so i22 runs from 0 to 8 and then state 20 starts signing.
            limit22 =_allargs.getSize()-1 ;
            i22 = 0;

this.state = 34;
if (true) break;

case 13:
this.state = 14;
// run each security command in turn
anywheresoftware.b4a.keywords.Common.WaitFor("complete", ba, this, parent._mainpage._runprocess("security",_keysfolder,anywheresoftware.b4a.keywords.Common.ArrayToList(_args)));
this.state = 36;
return;
case 36:
this.state = 14;
_r = (b4j.macsigner.packager._runprocessresult) result[0];
if (true) break;

case 14:
//if
this.state = 19;
// The first nonzero exit code returns false, and the remaining commands are not run.
if (_r.ExitCode!=0) { 
this.state = 16;
}if (true) break;

case 16:
this.state = 19;
anywheresoftware.b4a.keywords.Common.ReturnFromResumableSub(this, false);
return;

case 19:
this.state = 35;
if (true) break;

case 20:
this.state = 21;
// Example: package folder "out" and app name "MyApp" give "out/MyApp.app".
_buildfolder = anywheresoftware.b4a.keywords.Common.File.Combine(_packagefolder,_appname+".app");
anywheresoftware.b4a.keywords.Common.WaitFor("complete", ba, this, parent._signfiles(_buildfolder,_codesignidentity,_appname));
this.state = 37;
return;
case 37:
this.state = 21;
_success = (Boolean) result[0];
if (true) break;

case 21:
//if
this.state = 26;
if (_success==anywheresoftware.b4a.keywords.Common.False) { 
this.state = 23;
}if (true) break;

case 23:
this.state = 26;
anywheresoftware.b4a.keywords.Common.ReturnFromResumableSub(this, false);
return;

case 26:
this.state = 27;
anywheresoftware.b4a.keywords.Common.WaitFor("complete", ba, this, parent._verifysignature(_buildfolder,_appname));
this.state = 38;
return;
case 38:
this.state = 27;
_success = (Boolean) result[0];
if (true) break;

case 27:
//if
this.state = 32;
if (_success==anywheresoftware.b4a.keywords.Common.False) { 
this.state = 29;
}if (true) break;

case 29:
this.state = 32;
anywheresoftware.b4a.keywords.Common.ReturnFromResumableSub(this, false);
return;

case 32:
this.state = -1;
// The zip result becomes the result of the whole signing run.
anywheresoftware.b4a.keywords.Common.WaitFor("complete", ba, this, parent._ditto(_buildfolder));
this.state = 39;
return;
case 39:
this.state = -1;
_success = (Boolean) result[0];
anywheresoftware.b4a.keywords.Common.ReturnFromResumableSub(this, _success);
return;

case 34:
// loop condition over the security commands
this.state = 20;
if (step22 > 0 && i22 <= limit22 || step22 < 0 && i22 >= limit22) {
this.state = 13;
_args = (Object[])(_allargs.Get(i22));}
if (true) break;

case 35:
this.state = 34;
i22 = i22 + step22 ;
if (true) break;
};
}
}
}
/**
 * Signs each path from _findfilesthatneedtobesigned in list order and stops with false at the
 * first codesign failure. Because verifying is False, the walk also deletes _CodeSignature
 * folders.
 */
public anywheresoftware.b4a.keywords.Common.ResumableSubWrapper  _signfiles(String _folder,String _identity,String _appname) throws Exception{
ResumableSub_SignFiles rsub = new ResumableSub_SignFiles(this,_folder,_identity,_appname);
rsub.resume(ba, null);
return (anywheresoftware.b4a.keywords.Common.ResumableSubWrapper) AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.keywords.Common.ResumableSubWrapper(), rsub);
}
public static class ResumableSub_SignFiles extends BA.ResumableSub {
public ResumableSub_SignFiles(b4j.macsigner.codesign parent,String _folder,String _identity,String _appname) {
this.parent = parent;
this._folder = _folder;
this._identity = _identity;
this._appname = _appname;
}
b4j.macsigner.codesign parent;
String _folder;
String _identity;
String _appname;
anywheresoftware.b4a.objects.collections.List _filestosign = null;
String _f = "";
anywheresoftware.b4a.objects.collections.List _args = null;
b4j.macsigner.packager._runprocessresult _r = null;
int step2;
int limit2;
int i2;

@Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
        switch (state) {
            case -1:
anywheresoftware.b4a.keywords.Common.ReturnFromResumableSub(this, null);
return;

case 0:
this.state = 1;
_filestosign = parent._findfilesthatneedtobesigned(_folder,anywheresoftware.b4a.keywords.Common.False,_appname);
if (true) break;

case 1:
//for
this.state = 10;
step2 = 1;
limit2 = _filestosign.getSize()-1;
i2 = 0;
this.state = 11;
if (true) break;

case 3:
this.state = 4;
// Standard codesign flags: -f replaces existing signatures, -o runtime enables the hardened
// runtime, and --timestamp requests a secure timestamp. Entitlements already on the file are kept.
_args = anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[]{"--preserve-metadata=entitlements","--timestamp","-o","runtime","-f","-s",""+anywheresoftware.b4a.keywords.Common.SmartStringFormatter("",_identity),"--keychain",parent._keychainuser,_f});
anywheresoftware.b4a.keywords.Common.WaitFor("complete", ba, this, b4j.macsigner.b4xpages._mainpage()._runprocess("codesign",_folder,_args));
this.state = 13;
return;
case 13:
this.state = 4;
_r = (b4j.macsigner.packager._runprocessresult) result[0];
if (true) break;

case 4:
//if
this.state = 9;
// A failed file ends the loop, so files after it stay unsigned.
if (_r.ExitCode!=0) { 
this.state = 6;
}if (true) break;

case 6:
this.state = 9;
anywheresoftware.b4a.keywords.Common.ReturnFromResumableSub(this, false);
return;

case 9:
this.state = 12;
if (true) break;

case 10:
this.state = -1;
// Reached only after every listed file exited with code 0; the list is never empty, because the
// bundle folder is always added.
anywheresoftware.b4a.keywords.Common.ReturnFromResumableSub(this, true);
return;

case 11:
this.state = 10;
if (step2 > 0 && i2 <= limit2 || step2 < 0 && i2 >= limit2) {
this.state = 3;
_f = BA.ObjectToString(_filestosign.Get(i2));}
if (true) break;

case 12:
this.state = 11;
i2 = i2 + step2 ;
if (true) break;
};
}
}
}
/**
 * Runs codesign --verify --deep on each listed path, including the main executable, and returns
 * false at the first nonzero exit code.
 */
public anywheresoftware.b4a.keywords.Common.ResumableSubWrapper  _verifysignature(String _folder,String _appname) throws Exception{
ResumableSub_VerifySignature rsub = new ResumableSub_VerifySignature(this,_folder,_appname);
rsub.resume(ba, null);
return (anywheresoftware.b4a.keywords.Common.ResumableSubWrapper) AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.keywords.Common.ResumableSubWrapper(), rsub);
}
public static class ResumableSub_VerifySignature extends BA.ResumableSub {
public ResumableSub_VerifySignature(b4j.macsigner.codesign parent,String _folder,String _appname) {
this.parent = parent;
this._folder = _folder;
this._appname = _appname;
}
b4j.macsigner.codesign parent;
String _folder;
String _appname;
anywheresoftware.b4a.objects.collections.List _filestosign = null;
String _f = "";
anywheresoftware.b4a.objects.collections.List _args = null;
b4j.macsigner.packager._runprocessresult _r = null;
int step2;
int limit2;
int i2;

@Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
        switch (state) {
            case -1:
anywheresoftware.b4a.keywords.Common.ReturnFromResumableSub(this, null);
return;

case 0:
this.state = 1;
// With verifying True, _CodeSignature folders are left in place and the Contents/MacOS executable
// is included.
_filestosign = parent._findfilesthatneedtobesigned(_folder,anywheresoftware.b4a.keywords.Common.True,_appname);
if (true) break;

case 1:
//for
this.state = 10;
step2 = 1;
limit2 = _filestosign.getSize()-1;
i2 = 0;
this.state = 11;
if (true) break;

case 3:
this.state = 4;
_args = anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[]{"--verify","--deep",_f});
anywheresoftware.b4a.keywords.Common.WaitFor("complete", ba, this, b4j.macsigner.b4xpages._mainpage()._runprocess("codesign",_folder,_args));
this.state = 13;
return;
case 13:
this.state = 4;
_r = (b4j.macsigner.packager._runprocessresult) result[0];
if (true) break;

case 4:
//if
this.state = 9;
if (_r.ExitCode!=0) { 
this.state = 6;
}if (true) break;

case 6:
this.state = 9;
anywheresoftware.b4a.keywords.Common.ReturnFromResumableSub(this, false);
return;

case 9:
this.state = 12;
if (true) break;

case 10:
this.state = -1;
anywheresoftware.b4a.keywords.Common.ReturnFromResumableSub(this, true);
return;

case 11:
this.state = 10;
if (step2 > 0 && i2 <= limit2 || step2 < 0 && i2 >= limit2) {
this.state = 3;
_f = BA.ObjectToString(_filestosign.Get(i2));}
if (true) break;

case 12:
this.state = 11;
i2 = i2 + step2 ;
if (true) break;
};
}
}
}

/**
 * Stores the sender and returns SubNotFound for every sub name.
 */
@Override
public Object callSub(String sub, Object sender, Object[] args) throws Exception {
BA.senderHolder.set(sender);
return BA.SubDelegator.SubNotFound;
}
}
