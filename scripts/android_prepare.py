#!/usr/bin/env python3
"""Build step (generate-sources): unpacks the AARs onto the class path, rewrites their res so
Debian's aapt (Android 10) reads it, runs aapt for R and the resource APK, and writes the
test_config.properties Robolectric reads.  usage: android_prepare.py <basedir> <build dir>"""
import glob, os, re, shutil, subprocess, sys, zipfile

base, target = sys.argv[1], sys.argv[2]
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
classes, work = os.path.join(target, "classes"), os.path.join(target, "aar")
gen = os.path.join(target, "generated-sources", "r")
for d in (classes, gen):
    os.makedirs(d, exist_ok=True)
shutil.rmtree(work, ignore_errors=True)

dump = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True).stdout
known = set(re.findall(r"android:attr/(\w+)", dump))

macros, res_dirs, packages = {}, [], []
for aar in sorted(glob.glob(os.path.join(target, "aars", "*.aar"))):
    out = os.path.join(work, os.path.basename(aar)[:-4])
    with zipfile.ZipFile(aar) as z:
        z.extractall(out)
    for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes, [n for n in z.namelist() if not n.startswith("META-INF/")])
    manifest = open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8").read()
    packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
    res = os.path.join(out, "res")
    if os.path.isdir(res):
        for d in os.listdir(res):
            m = re.search(r"-v(\d+)$", d)
            if m and int(m.group(1)) > 29:
                shutil.rmtree(os.path.join(res, d))
        res_dirs.append(res)
        for f in glob.glob(os.path.join(res, "values*", "*.xml")):
            for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(f, encoding="utf-8").read()):
                macros[name] = value


def unknown_attr(m):
    return m.group(2) not in known


def rewrite(text):
    text = re.sub(r'<macro name="[^"]+">[^<]*</macro>', "", text)
    text = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], text)
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<attr format="[^"]*" (name="android:\w+")', r"<attr \1", text)
    text = re.sub(r'(<attr name="android:\w+")\s+format="[^"]*"', r"\1", text)
    # Framework attrs this aapt lacks: declared locally, so R keeps Styleable_android_X.
    text = re.sub(r'<attr name="(android:)(\w+)"\s*/>',
                  lambda m: f'<attr name="android_{m.group(2)}" format="string"/>' if unknown_attr(m) else m.group(0), text)
    text = re.sub(r'<item name="(android:)(\w+)">[^<]*</item>', lambda m: "" if unknown_attr(m) else m.group(0), text)
    text = re.sub(r'\s(android:)(\w+)="[^"]*"', lambda m: "" if unknown_attr(m) else m.group(0), text)
    return text


for res in res_dirs:
    for f in glob.glob(os.path.join(res, "*", "*.xml")):
        with open(f, encoding="utf-8") as fh:
            text = fh.read()
        new = rewrite(text)
        if new != text:
            with open(f, "w", encoding="utf-8") as fh:
                fh.write(new)

cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id", "-J", gen,
       "-M", os.path.join(base, "src/main/AndroidManifest.xml"), "-S", os.path.join(base, "src/main/res")]
for res in res_dirs:
    cmd += ["-S", res]
cmd += ["-I", FRAMEWORK, "--extra-packages", ":".join(packages + ["com.sydedex", "io.zenrorix.sdk"]),
        "-F", os.path.join(target, "resources.ap_")]
subprocess.run(cmd, check=True)

config = os.path.join(target, "test-classes", "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as fh:
    fh.write(f"android_resource_apk={os.path.abspath(os.path.join(target, 'resources.ap_'))}\n"
             f"android_merged_manifest={os.path.abspath(os.path.join(base, 'src/main/AndroidManifest.xml'))}\n"
             "android_custom_package=com.evtavo.flutter\n")
