#!/usr/bin/env python3
"""Build step for the Android parts Maven has no plug-in for, run by exec-maven-plugin.

Takes the AARs that maven-dependency-plugin copied to target/aar and
  1. unpacks each one's classes.jar into target/classes, so that javac, kotlinc and
     the tests see the library classes;
  2. copies each one's res/ to target/aar-res, adjusted for Debian's aapt (API 29);
  3. runs aapt over src/main/res and those copies: R.java for the app and every library
     package (target/generated-sources/r) and the resources apk Robolectric loads;
  4. writes com/android/tools/test_config.properties for Robolectric.
Usage: android-resources.py BASEDIR
"""
import os, re, shutil, subprocess, sys, zipfile

base = os.path.abspath(sys.argv[1])
target = os.path.join(base, "target")
aars = os.path.join(target, "aar")
res_out = os.path.join(target, "aar-res")
gen = os.path.join(target, "generated-sources", "r")
classes = os.path.join(target, "classes")
framework = "/usr/share/android-framework-res/framework-res.apk"

MACRO = re.compile(r'<macro name="([^"]+)">([^<]*)</macro>')
QUALIFIER_V = re.compile(r"-v(\d+)(-|$)")


def adjust_values(text, macros):
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item type="id" name="\1"/>', text)
    text = MACRO.sub("", text)
    text = re.sub(r'<attr name="android:lStar"\s*/>', "", text)
    text = re.sub(r'<dimen name="m3_fab_corner_size">30%</dimen>', '<item name="m3_fab_corner_size" type="dimen" format="fraction">30%</item>', text)
    text = re.sub(r'<attr format="dimension" name="(android:translation[XYZ])"\s*/>', r'<attr name="\1"/>', text)
    return text


def adjust(path, folder, macros):
    with open(path, encoding="utf-8") as f:
        text = f.read()
    for name, value in macros.items():
        text = text.replace("@macro/" + name, value)
    text = re.sub(r'\s+android:lStar="[^"]*"', "", text)
    if folder.startswith("values"):
        text = adjust_values(text, macros)
    else:
        text = text.replace('"@id/', '"@+id/')
    with open(path, "w", encoding="utf-8") as f:
        f.write(text)


def copy_res(zf, name, dest):
    entries = [e for e in zf.namelist() if e.startswith("res/") and not e.endswith("/")]
    macros = {}
    for e in entries:
        if e.startswith("res/values") and e.endswith(".xml"):
            macros.update(MACRO.findall(zf.read(e).decode("utf-8")))
    kept = 0
    for e in entries:
        folder = e.split("/")[1]
        v = QUALIFIER_V.search(folder)
        if v and int(v.group(1)) >= 30:
            continue
        out = os.path.join(dest, e[len("res/"):])
        os.makedirs(os.path.dirname(out), exist_ok=True)
        with open(out, "wb") as f:
            f.write(zf.read(e))
        if out.endswith(".xml"):
            adjust(out, folder, macros)
        kept += 1
    return kept


def main():
    shutil.rmtree(res_out, ignore_errors=True)
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(classes, exist_ok=True)
    os.makedirs(gen, exist_ok=True)
    # The app's code also reads its resources through net.zaldavik.android.monitor.R.
    packages, res_dirs = ["net.zaldavik.android.monitor"], []
    for aar in sorted(os.listdir(aars)):
        if not aar.endswith(".aar"):
            continue
        name = aar[: -len(".aar")]
        with zipfile.ZipFile(os.path.join(aars, aar)) as zf:
            manifest = zf.read("AndroidManifest.xml").decode("utf-8")
            packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
            if "classes.jar" in zf.namelist():
                jar = os.path.join(target, "aar-classes.jar")
                with open(jar, "wb") as f:
                    f.write(zf.read("classes.jar"))
                with zipfile.ZipFile(jar) as cz:
                    cz.extractall(classes, [m for m in cz.namelist() if not m.startswith("META-INF/MANIFEST")])
                os.remove(jar)
            dest = os.path.join(res_out, name)
            # The old support library (uCrop's base) lends only its classes: its resources
            # restate AndroidX's, which aapt refuses (Attribute "tintMode" already defined with
            # incompatible format).
            if not packages[-1].startswith("android.") and copy_res(zf, name, dest):
                res_dirs.append(dest)
    apk = os.path.join(target, "resources.ap_")
    manifest = os.path.join(base, "src", "main", "AndroidManifest.xml")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
           "-M", manifest, "-S", os.path.join(base, "src", "main", "res")]
    for d in res_dirs:
        cmd += ["-S", d]
    cmd += ["-I", framework, "-J", gen, "-F", apk, "--extra-packages", ":".join(sorted(set(packages)))]
    subprocess.run(cmd, check=True)
    # android:lStar (API 31) is unknown to API 29's aapt, so the styleable lacks it; androidx.core
    # reads it on API 31+: point it at the library's own lStar attribute.
    for root, _, files in os.walk(gen):
        for n in files:
            p = os.path.join(root, n)
            with open(p, encoding="utf-8") as f:
                text = f.read()
            text = re.sub(r"(public static final int ColorStateListItem_lStar = (\d+);)",
                          r"\1 public static final int ColorStateListItem_android_lStar = \2;", text)
            with open(p, "w", encoding="utf-8") as f:
                f.write(text)
    config = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_merged_assets=%s\n"
                "android_custom_package=net.zaldavik.android\n"
                % (manifest, apk, os.path.join(base, "src", "main", "assets")))


main()
