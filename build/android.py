#!/usr/bin/env python3
"""The Android part of the Maven build (run by exec-maven-plugin at generate-sources).

1. Unpacks every AAR that maven-dependency-plugin copied to target/aars: its classes.jar and libs/*.jar
   go to target/classes (kotlinc, javac and surefire read them there), its res/ is fixed up for
   Debian's aapt, which links against framework-res.apk of API 29.
2. Runs aapt over src/main/res and the libraries' res, with the assets of stubs/assets: R.java for the app and every
   library package, and target/resources.ap_ for Robolectric (target/test-classes/com/android/tools/test_config.properties).
3. Writes the BuildConfig classes.
4. Mirrors src/main/java, less the files that build/excluded-sources.txt lists, into two folders:
   target/kapt-src holds the databases' files, which Room's processor (kapt) reads, and target/build-src
   the rest, which the build adds only after kapt has run.

Usage: android.py SERVER_URL
"""
import fnmatch, os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
GEN = os.path.join(TARGET, "generated-sources", "android")
ANDROID_NS = "android:"
# The upload host goes with the server: the released one beside the released server, else the same (local) server.
RELEASED_SERVER, RELEASED_UPLOAD = "https://graph.brisaria.com", "https://rupload.facebook.com"
# Room's processor (kapt) reads only the databases and what they name, not the whole tree.
KAPT_SOURCES = ["com/brisaria/sdk/database/*", "com/brisaria/sdk/sequence/MLYCaptureState.kt",
                "app/brisaria/android/data/captures/remote/cache/*"]


def framework_attrs():
    out = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r"android:attr/([A-Za-z0-9_]+)", out))


def api_level(folder):
    m = re.search(r"-v(\d+)(?:-|$)", folder)
    return int(m.group(1)) if m else 0


def fix_values(text, attrs, macros):
    text = re.sub(r"<macro\b[^>]*>.*?</macro>", "", text, flags=re.S)
    text = re.sub(r"<id\s+name=\"([^\"]+)\"\s*/>", r'<item type="id" name="\1"/>', text)
    text = re.sub(r"<id\s+name=\"([^\"]+)\"\s*>\s*</id>", r'<item type="id" name="\1"/>', text)

    def styleable(m):
        seen, body = set(), m.group(2)

        def attr(a):
            name = re.search(r"name=\"([^\"]+)\"", a.group(0)).group(1)
            if name.startswith(ANDROID_NS):
                if name[len(ANDROID_NS):] not in attrs or name in seen:
                    return ""
                seen.add(name)
                return '<attr name="%s"/>' % name
            return a.group(0)
        body = re.sub(r"<attr\b[^>]*?/>", attr, body)
        return m.group(1) + body + m.group(3)
    text = re.sub(r"(<declare-styleable\b[^>]*>)(.*?)(</declare-styleable>)", styleable, text, flags=re.S)
    text = re.sub(r"<item\s+name=\"android:([A-Za-z0-9_]+)\"[^>]*>.*?</item>",
                  lambda m: m.group(0) if m.group(1) in attrs else "", text, flags=re.S)
    text = re.sub(r"(<dimen\s+name=\"[^\"]+\"\s*>)\s*[-0-9.]+%\s*(</dimen>)", r"\g<1>0dp\2", text)
    return text


def fix_xml(text, attrs):
    text = text.replace("\"@id/", "\"@+id/")
    return re.sub(r"\s+android:([A-Za-z0-9_]+)=\"[^\"]*\"",
                  lambda m: m.group(0) if m.group(1) in attrs else "", text)


def fixed_res(src, dst, attrs):
    macros = {}
    for folder in os.listdir(src):
        if folder.startswith("values"):
            for f in os.listdir(os.path.join(src, folder)):
                text = open(os.path.join(src, folder, f), encoding="utf-8").read()
                for m in re.finditer(r"<macro\s+name=\"([^\"]+)\"[^>]*>(.*?)</macro>", text, flags=re.S):
                    macros[m.group(1)] = m.group(2).strip()
    for folder in os.listdir(src):
        if api_level(folder) >= 30:
            continue
        os.makedirs(os.path.join(dst, folder), exist_ok=True)
        for f in os.listdir(os.path.join(src, folder)):
            s, d = os.path.join(src, folder, f), os.path.join(dst, folder, f)
            if not f.endswith(".xml"):
                shutil.copyfile(s, d)
                continue
            text = open(s, encoding="utf-8").read()
            while "@macro/" in text:
                text = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros.get(m.group(1), "@null"), text)
            text = fix_values(text, attrs, macros) if folder.startswith("values") else fix_xml(text, attrs)
            open(d, "w", encoding="utf-8").write(text)


def unpack_aars():
    """Returns [(package, fixed res folder or None)] for every AAR."""
    aars = os.path.join(TARGET, "aars")
    classes = os.path.join(TARGET, "classes")
    libs, attrs = [], None
    for name in sorted(os.listdir(aars)):
        if not name.endswith(".aar"):
            continue
        aar = os.path.join(aars, name)
        base = os.path.join(TARGET, "aar", name[:-4])
        stamp = os.path.join(base, ".stamp")
        if not os.path.exists(stamp) or os.path.getmtime(stamp) < os.path.getmtime(aar):
            shutil.rmtree(base, ignore_errors=True)
            os.makedirs(base)
            with zipfile.ZipFile(aar) as z:
                z.extractall(os.path.join(base, "x"))
            x = os.path.join(base, "x")
            jars = [os.path.join(x, "classes.jar")]
            if os.path.isdir(os.path.join(x, "libs")):
                jars += [os.path.join(x, "libs", j) for j in os.listdir(os.path.join(x, "libs")) if j.endswith(".jar")]
            for jar in jars:
                if os.path.exists(jar):
                    with zipfile.ZipFile(jar) as z:
                        z.extractall(classes, [n for n in z.namelist() if n.endswith(".class") or n.endswith(".kotlin_module")
                                             or n.startswith("META-INF/services/")])
            if os.path.isdir(os.path.join(x, "res")) and os.listdir(os.path.join(x, "res")):
                attrs = attrs or framework_attrs()
                fixed_res(os.path.join(x, "res"), os.path.join(base, "res"), attrs)
            open(stamp, "w").close()
        manifest = open(os.path.join(base, "x", "AndroidManifest.xml"), encoding="utf-8").read()
        package = re.search(r"package=\"([^\"]+)\"", manifest).group(1)
        res = os.path.join(base, "res")
        libs.append((package, res if os.path.isdir(res) else None))
    return libs


def run_aapt(libs):
    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(GEN)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", os.path.join(ROOT, "src/main/AndroidManifest.xml"), "-I", FRAMEWORK,
           "-S", os.path.join(ROOT, "src/main/res")]
    for _, res in libs:
        if res:
            cmd += ["-S", res]
    # The SDK's code names its resources com.brisaria.sdk.R, as it does its BuildConfig.
    packages = sorted({p for p, res in libs if res} - {"com.brisaria.app"} | {"com.brisaria.sdk"})
    # The app's assets (-A) are stubs/assets: the viewer page's stand-in (file:///android_asset/mjs/browse.html).
    cmd += ["-A", os.path.join(ROOT, "stubs/assets"), "-J", GEN, "--extra-packages", ":".join(packages), "-F", os.path.join(TARGET, "resources.ap_")]
    subprocess.run(cmd, check=True)
    config = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\n" % os.path.join(ROOT, "src/main/AndroidManifest.xml"))
        f.write("android_resource_apk=%s\n" % os.path.join(TARGET, "resources.ap_"))
        f.write("android_custom_package=com.brisaria.app\n")


def write_build_config(server):
    # The version stands once, in the manifest, which the package (PackageInfo) reads too.
    manifest = open(os.path.join(ROOT, "src/main/AndroidManifest.xml"), encoding="utf-8").read()
    code, name = (re.search(r'android:%s="([^"]+)"' % a, manifest).group(1) for a in ("versionCode", "versionName"))
    fields = {
        "com.brisaria.app": [("boolean", "DEBUG", "false"), ("String", "APPLICATION_ID", '"com.brisaria.app"'),
                             ("String", "BUILD_TYPE", '"release"'), ("int", "VERSION_CODE", code),
                             ("String", "VERSION_NAME", '"%s"' % name), ("boolean", "IS_APP_DEBUGGABLE", "false"),
                             ("String", "DOMAIN", '"https://www.brisaria.com"'), ("String", "APP_ID", '"1"'),
                             ("String", "APP_CLIENT_TOKEN", '"client-token"'), ("String", "SERVER", '"%s"' % server),
                             ("String", "UPLOAD_SERVER", '"%s"' % (RELEASED_UPLOAD if server == RELEASED_SERVER else server))],
        "com.brisaria.sdk": [("String", "APPLICATION_ID", '"com.brisaria.app"'), ("String", "VERSION_NAME", '"%s"' % name)],
    }
    for package, values in fields.items():
        folder = os.path.join(GEN, *package.split("."))
        os.makedirs(folder, exist_ok=True)
        lines = ["package %s;" % package, "", "public final class BuildConfig {"]
        lines += ["  public static final %s %s = %s;" % v for v in values]
        open(os.path.join(folder, "BuildConfig.java"), "w").write("\n".join(lines + ["}", ""]))


def mirror_sources(dst, excluded, only=None):
    src = os.path.join(ROOT, "src", "main", "java")
    shutil.rmtree(dst, ignore_errors=True)
    for folder, _, files in os.walk(src):
        for f in files:
            path = os.path.relpath(os.path.join(folder, f), src)
            if any(fnmatch.fnmatch(path, p) for p in excluded) or (only and not any(fnmatch.fnmatch(path, p) for p in only)):
                continue
            os.makedirs(os.path.join(dst, os.path.dirname(path)), exist_ok=True)
            os.symlink(os.path.join(folder, f), os.path.join(dst, path))


def main():
    run_aapt(unpack_aars())
    write_build_config(sys.argv[1])
    excluded = [l.strip() for l in open(os.path.join(ROOT, "build", "excluded-sources.txt"))
                if l.strip() and not l.startswith("#")]
    mirror_sources(os.path.join(TARGET, "build-src"), excluded + KAPT_SOURCES)
    mirror_sources(os.path.join(TARGET, "kapt-src"), excluded, KAPT_SOURCES)


if __name__ == "__main__":
    main()
