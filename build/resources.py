#!/usr/bin/env python3
"""Android part of the Maven build (run by exec-maven-plugin in generate-sources).

Maven can't unpack AARs or run aapt, so this script:
1. unzips each AAR's classes.jar and libs/*.jar into target/classes (test AARs: target/test-classes),
2. copies the AARs' res folders, rewriting the three aapt2-only constructs aapt 1 rejects,
3. runs Debian's aapt: R.java for the app and target/resources.ap_ (what Robolectric loads),
4. writes a small R.java per library package, names from its R.txt, values from the app's symbols.
Usage: resources.py <project dir> <framework-res.apk>
"""
import io, os, re, shutil, struct, subprocess, sys, zipfile

base, framework = sys.argv[1], sys.argv[2]
target = os.path.join(base, "target")
rdir = os.path.join(target, "generated-sources", "r")


def unpack_jar(data, dest):
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for name in jar.namelist():
            if name.endswith("/"):
                continue
            if name.endswith(".kotlin_module"):
                head = jar.read(name)[:12]
                # kotlinc 1.7 can't read module metadata 1.8 and later
                if len(head) >= 12 and struct.unpack(">iii", head)[1:] >= (1, 8):
                    continue
            out = os.path.join(dest, name)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with open(out, "wb") as f:
                f.write(jar.read(name))


def fix_res(folder):
    for root, _, files in os.walk(folder):
        for fn in files:
            path = os.path.join(root, fn)
            if not fn.endswith(".xml"):
                continue
            text = open(path, encoding="utf-8").read()
            new = text
            if os.path.basename(root).startswith("values"):
                new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', new)
                new = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item type="id" name="\1"/>', new)
                new = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", new)
                new = re.sub(r'<attr\s+format="[^"]*"\s+(name="android:[^"]+")', r"<attr \1", new)
            else:
                new = new.replace('"@id/', '"@+id/')
            if new != text:
                open(path, "w", encoding="utf-8").write(new)


libs = []  # (package, R.txt text)
res_dirs = []
for kind, dest in (("main", os.path.join(target, "classes")), ("test", os.path.join(target, "test-classes"))):
    folder = os.path.join(target, "aars", kind)
    if not os.path.isdir(folder):
        continue
    for aar in sorted(os.listdir(folder)):
        with zipfile.ZipFile(os.path.join(folder, aar)) as z:
            names = z.namelist()
            for name in names:
                if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                    unpack_jar(z.read(name), dest)
            if kind != "main":
                continue
            manifest = z.read("AndroidManifest.xml").decode("utf-8")
            package = re.search(r'package="([^"]+)"', manifest).group(1)
            rtxt = z.read("R.txt").decode("utf-8") if "R.txt" in names else ""
            if rtxt.strip():
                libs.append((package, rtxt))
            res = [n for n in names if n.startswith("res/") and not n.endswith("/")]
            if res:
                out = os.path.join(target, "aar-res", aar[:-4])
                shutil.rmtree(out, ignore_errors=True)
                for n in res:
                    p = os.path.join(out, n)
                    os.makedirs(os.path.dirname(p), exist_ok=True)
                    with open(p, "wb") as f:
                        f.write(z.read(n))
                fix_res(os.path.join(out, "res"))
                res_dirs.append(os.path.join(out, "res"))

os.makedirs(rdir, exist_ok=True)
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
       "-M", os.path.join(base, "src", "main", "AndroidManifest.xml"),
       "-S", os.path.join(base, "src", "main", "res")]
for d in res_dirs:
    cmd += ["-S", d]
assets = os.path.join(base, "src", "main", "assets")
if os.path.isdir(assets):
    cmd += ["-A", assets]
cmd += ["-I", framework, "-J", rdir, "--output-text-symbols", os.path.join(target, "r-symbols"),
        "-F", os.path.join(target, "resources.ap_")]
os.makedirs(os.path.join(target, "r-symbols"), exist_ok=True)
subprocess.run(cmd, check=True)

# The app's symbols: (type, name) -> (java type, value)
symbols = {}
for line in open(os.path.join(target, "r-symbols", "R.txt"), encoding="utf-8"):
    jtype, rtype, name, value = line.rstrip("\n").split(" ", 3)
    symbols[(rtype, name)] = (jtype, value)

packages = {}
for package, rtxt in libs:
    entries = packages.setdefault(package, {})
    for line in rtxt.splitlines():
        parts = line.split(" ", 3)
        if len(parts) == 4 and (parts[1], parts[2]) in symbols:
            entries[(parts[1], parts[2])] = symbols[(parts[1], parts[2])]

for package, entries in packages.items():
    if package == "cn.gartaro.light":
        continue
    types = {}
    for (rtype, name), (jtype, value) in sorted(entries.items()):
        if jtype == "int[]":
            value = value.strip()
            types.setdefault(rtype, []).append(f"    public static final int[] {name} = {value};")
        else:
            types.setdefault(rtype, []).append(f"    public static final int {name} = {value};")
    out = [f"package {package};", "", "public final class R {"]
    for rtype, lines in types.items():
        out.append(f"  public static final class {rtype} {{")
        out += ["  " + l for l in lines]
        out.append("  }")
    out.append("}")
    path = os.path.join(rdir, *package.split("."), "R.java")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w", encoding="utf-8") as f:
        f.write("\n".join(out) + "\n")
