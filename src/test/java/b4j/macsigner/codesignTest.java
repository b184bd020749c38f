package b4j.macsigner;

import static org.junit.Assert.*;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipFile;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class codesignTest {
    static final String NAME = "Developer ID Application: Some Name (ABCDE12345)";
    static final File KEYCHAIN = new File(System.getenv("HOME"), "Library/Keychains/b4j2");
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** App.app with two nested dylibs, a legal folder and an old _CodeSignature. */
    String bundle() throws Exception {
        File app = new File(tmp.getRoot(), "out/App.app");
        for (String f : new String[] {"Contents/MacOS/App", "Contents/Frameworks/a/libone.dylib",
                "Contents/Frameworks/a/b/libtwo.dylib", "Contents/legal/liblegal.dylib", "Contents/_CodeSignature/CodeResources"}) {
            new File(app, f).getParentFile().mkdirs();
            Files.writeString(new File(app, f).toPath(), f);
        }
        return app.getPath();
    }

    File certificate(File dir, String name) throws Exception {
        File cer = new File(dir, "developerID_application.cer");
        Files.write(cer.toPath(), ("0\u0082" + name + "1\u0013\u0006OU").getBytes("ISO-8859-1"));
        return cer;
    }

    File keys() throws Exception {
        File keys = tmp.newFolder("keys");
        certificate(keys, NAME);
        Files.writeString(new File(keys, "AppleWWDRCA.cer").toPath(), "ca");
        Files.writeString(new File(keys, "AppleWWDRCAG3.cer").toPath(), "ca g3");
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", "key.p12",
                "-storetype", "PKCS12", "-storepass", "secret", "-alias", "key", "-keyalg", "RSA", "-dname", "CN=" + NAME)
                .directory(keys).start();
        assertEquals(0, p.waitFor());
        return keys;
    }

    /** Runs the program's start; returns its exit code and output. */
    static Object[] start(String... args) throws Exception {
        ArrayList<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes", "b4j.macsigner.main"));
        Collections.addAll(cmd, args);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        return new Object[] {p.waitFor(), out};
    }

    static Object await(Common.ResumableSubWrapper sub) throws Exception {
        Common.StartMessageLoop(null);
        return ((BA.ResumableSub) sub.getObject()).result;
    }

    static codesign codesign() throws Exception {
        codesign c = new codesign();
        c._initialize(null);
        return c;
    }

    @Test
    public void startWithoutCertificateShowsTheDialogAndFails() throws Exception {
        Object[] r = start(tmp.getRoot().getPath(), tmp.getRoot().getPath(), "App", "key.p12", "secret");
        assertNotEquals(0, r[0]);
        assertTrue((String) r[1], ((String) r[1]).contains(new File(tmp.getRoot(), "developerID_application.cer").getPath()));
        assertTrue((String) r[1], ((String) r[1]).contains("developerID_application.cer is missing. [Ok]"));
    }

    @Test
    public void startSignsVerifiesAndZipsTheBundle() throws Exception {
        String app = bundle();
        File keys = keys();
        Object[] r = start(new File(app).getParent(), keys.getPath(), "App", "key.p12", "secret");
        assertEquals((String) r[1], 0, r[0]);
        try (ZipFile zip = new ZipFile(new File(new File(app).getParent(), "App.zip"))) {
            assertNotNull(zip.getEntry("App.app/Contents/Frameworks/a/b/libtwo.dylib"));
            assertNotNull(zip.getEntry("App.app/Contents/MacOS/App"));
        }
        assertEquals(NAME + "\n", Files.readString(new File(app, "Contents/_CodeSignature/CodeResources").toPath()));
    }

    @Test
    public void failingSecurityStepStopsSigning() throws Exception {
        String app = bundle();
        File keys = keys();
        new File(keys, "AppleWWDRCA.cer").delete();
        Object[] r = start(new File(app).getParent(), keys.getPath(), "App", "key.p12", "secret");
        assertNotEquals(0, r[0]);
        assertFalse(Files.readString(KEYCHAIN.toPath()).contains("AppleWWDRCAG3.cer"));
        assertFalse(new File(new File(app).getParent(), "App.zip").exists());
    }

    @Test
    public void findCertificateIdReadsTheNameUpToTheSetMarker() throws Exception {
        assertEquals(NAME, codesign()._findcertificateid(certificate(tmp.getRoot(), NAME).getPath()));
        assertEquals("", codesign()._findcertificateid(certificate(tmp.getRoot(), "CN=Someone").getPath()));
    }

    @Test
    public void signWithUnparsableCertificateRunsNoSecurityCommand() throws Exception {
        Files.writeString(new File(tmp.getRoot(), "developerID_application.cer").toPath(), "Developer ID Application: no marker");
        KEYCHAIN.getParentFile().mkdirs();
        Files.writeString(KEYCHAIN.toPath(), "secret\n");
        assertEquals(false, await(codesign()._sign(tmp.getRoot().getPath(), tmp.getRoot().getPath(), "App")));
        assertTrue(KEYCHAIN.exists());
    }

    @Test
    public void findFilesListsDylibsThenTheBundle() throws Exception {
        String app = bundle();
        File old = new File(app, "Contents/_CodeSignature");
        BA.IterableList verifying = codesign()._findfilesthatneedtobesigned(app, true, "App");
        assertEquals(4, verifying.getSize());
        assertTrue(old.exists());
        assertEquals(app, verifying.Get(2));
        assertEquals(new File(app, "Contents/MacOS/App").getPath(), verifying.Get(3));
        BA.IterableList signing = codesign()._findfilesthatneedtobesigned(app, false, "App");
        assertEquals(3, signing.getSize());
        assertFalse(old.exists());
        assertTrue(((String) signing.Get(0)).endsWith("dylib") && ((String) signing.Get(1)).endsWith("dylib"));
        assertEquals(app, signing.Get(2));
    }

    @Test
    public void verifyFailsOnAnUnsignedBundle() throws Exception {
        assertEquals(false, await(codesign()._verifysignature(bundle(), "App")));
    }

    @Test
    public void dittoZipsTheBundleBesideIt() throws Exception {
        String app = bundle();
        assertEquals(true, await(codesign()._ditto(app)));
        try (ZipFile zip = new ZipFile(new File(new File(app).getParent(), "App.zip"))) {
            assertNotNull(zip.getEntry("App.app/Contents/legal/liblegal.dylib"));
        }
    }
}
