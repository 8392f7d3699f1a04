#!/usr/bin/env python3
"""Android build step, run by Maven in generate-sources (pom.xml, exec-maven-plugin).

1. Copies src/main/java less the files named in build/left-out.txt into target/app-src.
2. Unpacks each AAR that maven-dependency-plugin copied to target/aars: its classes.jar and
   libs/*.jar into target/classes, its res/ (with the rewrites Debian's aapt v1 needs) under
   target/aar-res.
3. Builds target/android-extra.apk: package android, declaring the public resources that SDK 35
   has and API 29's framework-res.apk lacks, each pinned to its SDK 35 id (read from android-all).
4. Runs aapt once over src/main/res and every library's res: R.java for the app package and each
   library package, target/resources.apk for Robolectric, and test_config.properties naming it.

Usage: android.py TARGET_DIR MAVEN_REPOSITORY
"""
import fnmatch
import os
import re
import shutil
import subprocess
import sys
import zipfile

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = sys.argv[1]
REPO = sys.argv[2]
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
ANDROID_ALL = os.path.join(REPO, "org/robolectric/android-all/15-robolectric-14663667-2/"
                           "android-all-15-robolectric-14663667-2.jar")
APP_PACKAGE = "com.sellania.movies.tv"
ANDROID_NS = "http://schemas.android.com/apk/res/android"


def copy_sources():
    patterns = []
    # LEFT_OUT=none compiles every file, to list what still fails.
    with open(os.path.join(BASE, "build/left-out.txt" if os.environ.get("LEFT_OUT") != "none" else os.devnull)) as f:
        for line in f:
            line = line.split("#", 1)[0].strip()
            if line:
                patterns.append(line)
    src = os.path.join(BASE, "src/main/java")
    out = os.path.join(TARGET, "app-src")
    shutil.rmtree(out, ignore_errors=True)
    for root, _, files in os.walk(src):
        for name in files:
            path = os.path.join(root, name)
            rel = os.path.relpath(path, src)
            if any(fnmatch.fnmatch(rel, p) for p in patterns):
                continue
            dest = os.path.join(out, rel)
            os.makedirs(os.path.dirname(dest), exist_ok=True)
            shutil.copy2(path, dest)


def unpack_jar(data, classes):
    import io
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for entry in jar.namelist():
            if entry.endswith("/") or re.match(r"META-INF/.*\.(SF|RSA|DSA)$", entry):
                continue
            dest = os.path.join(classes, entry)
            os.makedirs(os.path.dirname(dest), exist_ok=True)
            with open(dest, "wb") as f:
                f.write(jar.read(entry))


def fix_values(text, macros):
    # aapt v1 knows no <id name=...> element, no <macro> and no percent dimens.
    text = re.sub(r"<id name=(\"[^\"]*\")\s*/>", r'<item type="id" name=\1/>', text)
    text = re.sub(r"<id name=(\"[^\"]*\")\s*>\s*</id>", r'<item type="id" name=\1/>', text)
    text = re.sub(r"<macro name=\"[^\"]*\">[^<]*</macro>", "", text)
    text = re.sub(r"<dimen name=(\"[^\"]*\")>(-?[0-9.]+%)</dimen>",
                  r'<item type="dimen" name=\1 format="fraction">\2</item>', text)

    # android: attributes inside declare-styleable may not redeclare a format.
    def strip_format(m):
        return re.sub(r"<attr\b[^>]*name=\"android:[^>]*>",
                      lambda a: re.sub(r"\s+format=\"[^\"]*\"", "", a.group(0)), m.group(0))
    text = re.sub(r"<declare-styleable.*?</declare-styleable>", strip_format, text, flags=re.S)
    return inline_macros(text, macros)


def inline_macros(text, macros):
    return re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros.get(m.group(1), m.group(0)), text)


def unpack_aars():
    aars = os.path.join(TARGET, "aars")
    classes = os.path.join(TARGET, "classes")
    res_root = os.path.join(TARGET, "aar-res")
    stamp = os.path.join(res_root, ".done")
    packages = []
    res_dirs = []
    names = sorted(n for n in os.listdir(aars) if n.endswith(".aar")) if os.path.isdir(aars) else []
    fresh = not os.path.exists(stamp)
    if fresh:
        shutil.rmtree(res_root, ignore_errors=True)
    macros = {}
    raw = {}
    for name in names:
        with zipfile.ZipFile(os.path.join(aars, name)) as aar:
            manifest = aar.read("AndroidManifest.xml").decode("utf-8")
            package = re.search(r"package=\"([^\"]+)\"", manifest).group(1)
            res = [e for e in aar.namelist() if e.startswith("res/") and not e.endswith("/")]
            if res:
                packages.append(package)
                res_dirs.append(os.path.join(res_root, name[:-4], "res"))
            if not fresh:
                continue
            for entry in aar.namelist():
                if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                    unpack_jar(aar.read(entry), classes)
            for entry in res:
                raw[(name[:-4], entry)] = aar.read(entry)
                if entry.startswith("res/values") and entry.endswith(".xml"):
                    for m in re.finditer(r"<macro name=\"([^\"]*)\">([^<]*)</macro>",
                                         raw[(name[:-4], entry)].decode("utf-8")):
                        macros[m.group(1)] = m.group(2).strip()
    for (lib, entry), data in raw.items():
        dest = os.path.join(res_root, lib, entry)
        os.makedirs(os.path.dirname(dest), exist_ok=True)
        if entry.endswith(".xml"):
            text = data.decode("utf-8")
            if entry.startswith("res/values"):
                text = fix_values(text, macros)
            else:
                # Library layouts may name an id before the line that creates it.
                text = re.sub(r"\"@id/", "\"@+id/", inline_macros(text, macros))
            data = text.encode("utf-8")
        with open(dest, "wb") as f:
            f.write(data)
    os.makedirs(res_root, exist_ok=True)
    open(stamp, "w").close()
    return packages, res_dirs


RES_VALUE = {
    "attr": '<attr name="{n}" format="reference|string|color|dimension|boolean|integer|float|fraction"/>',
    "color": '<color name="{n}">#ff000000</color>',
    "dimen": '<dimen name="{n}">0dp</dimen>',
    "string": '<string name="{n}">{n}</string>',
    "style": '<style name="{n}" parent=""/>',
    "id": '<item type="id" name="{n}"/>',
    "integer": '<integer name="{n}">0</integer>',
    "bool": '<bool name="{n}">false</bool>',
    "drawable": '<drawable name="{n}">#00000000</drawable>',
    "array": '<array name="{n}"/>',
    "fraction": '<item type="fraction" name="{n}">0%</item>',
}


def framework_extra():
    """android-extra.apk: the SDK 35 public resources that API 29's framework lacks."""
    apk = os.path.join(TARGET, "android-extra.apk")
    if os.path.exists(apk):
        return apk
    dump = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], check=True,
                          capture_output=True, text=True).stdout
    have = set()
    for m in re.finditer(r"spec resource 0x[0-9a-f]+ android:(\w+)/(\S+): flags=0x([0-9a-f]+)", dump):
        if int(m.group(3), 16) & 0x40000000:
            have.add((m.group(1), m.group(2).replace(".", "_")))
    publics, values = [], []
    for rtype, line in RES_VALUE.items():
        out = subprocess.run(["javap", "-constants", "-cp", ANDROID_ALL, "android.R$" + rtype],
                             capture_output=True, text=True).stdout
        for m in re.finditer(r"public static final int (\w+) = (-?\d+);", out):
            name = m.group(1)
            if (rtype, name) in have:
                continue
            if rtype == "style":
                name = name.replace("_", ".")
            publics.append('<public type="%s" name="%s" id="0x%08x"/>' % (rtype, name, int(m.group(2)) & 0xffffffff))
            values.append(line.format(n=name))
    work = os.path.join(TARGET, "android-extra")
    shutil.rmtree(work, ignore_errors=True)
    os.makedirs(os.path.join(work, "res/values"))
    with open(os.path.join(work, "AndroidManifest.xml"), "w") as f:
        f.write('<manifest xmlns:android="%s" package="android"/>\n' % ANDROID_NS)
    with open(os.path.join(work, "res/values/values.xml"), "w") as f:
        f.write("<resources>\n%s\n%s\n</resources>\n" % ("\n".join(values), "\n".join(publics)))
    subprocess.run(["aapt", "package", "-f", "-x", "-M", os.path.join(work, "AndroidManifest.xml"),
                    "-S", os.path.join(work, "res"), "-F", apk], check=True)
    return apk


def run_aapt(packages, res_dirs, extra):
    gen = os.path.join(TARGET, "generated-sources/r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    apk = os.path.join(TARGET, "resources.apk")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", os.path.join(BASE, "src/main/AndroidManifest.xml"),
           "-I", FRAMEWORK, "-I", extra, "-J", gen, "-F", apk,
           "-S", os.path.join(BASE, "src/main/res")]
    for d in res_dirs:
        cmd += ["-S", d]
    assets = os.path.join(BASE, "src/main/assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    others = sorted(set(p for p in packages if p != APP_PACKAGE))
    if others:
        cmd += ["--extra-packages", ":".join(others)]
    subprocess.run(cmd, check=True)
    config = os.path.join(TARGET, "classes/com/android/tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n"
                % (apk, os.path.join(BASE, "src/main/AndroidManifest.xml"), APP_PACKAGE))


if __name__ == "__main__":
    copy_sources()
    pkgs, dirs = unpack_aars()
    run_aapt(pkgs, dirs, framework_extra())
