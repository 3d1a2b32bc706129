#!/usr/bin/env python3
"""Does for Maven what the Android build would: unpacks the AARs that maven-dependency-plugin copied
to target/aar, puts their classes on the class path (target/classes), compiles src/main/res with
every AAR's res/ through Debian's aapt into target/resources.ap_ (which Robolectric loads), and
writes an R class for com.mirono and for each library package into target/generated-sources/r."""
import pathlib
import re
import subprocess
import zipfile

ROOT = pathlib.Path(__file__).resolve().parent.parent
TARGET = ROOT / "target"
UNPACKED = TARGET / "aar-unpacked"
R_SOURCES = TARGET / "generated-sources" / "r"
APK = TARGET / "resources.ap_"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
MANIFEST = ROOT / "src/main/AndroidManifest.xml"

ATTR = re.compile(r'<attr\s[^>]*?name="([^"]+)"[^>]*?(?:/>|>.*?</attr>)', re.S)


def newest(paths):
    return max((p.stat().st_mtime for p in paths if p.exists()), default=0)


def unpack(aar):
    """Unzips one AAR and copies its classes into target/classes; gives its folder."""
    folder = UNPACKED / aar.stem
    with zipfile.ZipFile(aar) as z:
        z.extractall(folder)
    jars = [folder / "classes.jar", *sorted((folder / "libs").glob("*.jar"))]
    for jar in filter(pathlib.Path.exists, jars):
        with zipfile.ZipFile(jar) as z:
            for entry in z.infolist():
                name = entry.filename
                if entry.is_dir() or name == "META-INF/MANIFEST.MF":
                    continue
                if name.endswith(".kotlin_module"):  # several AARs use the same module name
                    name = f"META-INF/{aar.stem}-{pathlib.Path(name).name}"
                out = TARGET / "classes" / name
                out.parent.mkdir(parents=True, exist_ok=True)
                data = z.read(entry)
                if name.startswith("META-INF/services/") and out.exists():
                    data = out.read_bytes().rstrip(b"\n") + b"\n" + data
                out.write_bytes(data)
    return folder


def dedupe_styleable(match):
    seen, body = set(), match.group(2)

    def keep_first(attr):
        if attr.group(1) in seen:
            return ""
        seen.add(attr.group(1))
        return attr.group(0)

    return match.group(1) + ATTR.sub(keep_first, body) + match.group(3)


def fix_values(text):
    """Rewrites what aapt v1 rejects in newer libraries' values XML."""
    text = re.sub(r"<macro\s+name=\"[^\"]+\">.*?</macro>", "", text, flags=re.S)
    text = re.sub(r"<id\s+(name=\"[^\"]+\")\s*/>", r'<item type="id" \1/>', text)
    text = re.sub(r"<dimen\s+(name=\"[^\"]+\")>([^<]*%)</dimen>", r'<item type="dimen" \1>\2</item>', text)
    text = re.sub(r'<attr\s[^>]*name="android:[^>]*>', lambda m: re.sub(r'\s+format="[^"]*"', "", m.group(0)), text)
    text = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
    return re.sub(r"(<declare-styleable[^>]*>)(.*?)(</declare-styleable>)", dedupe_styleable, text, flags=re.S)


def fix_resources(res_dirs):
    macros = {}
    for res in res_dirs:
        for xml in res.glob("values*/*.xml"):
            for name, value in re.findall(r"<macro\s+name=\"([^\"]+)\">(.*?)</macro>", xml.read_text(), re.S):
                macros[name] = value.strip()
    for res in res_dirs:
        for xml in res.glob("*/*.xml"):
            text = xml.read_text()
            fixed = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], text)
            if xml.parent.name.startswith("values"):
                fixed = fix_values(fixed)
            else:  # aapt v1 wants @+id/ where an id is used before it is declared
                fixed = fixed.replace('"@id/', '"@+id/')
            if fixed != text:
                xml.write_text(fixed)


def read_symbols(r_txt):
    """Maps (type, name) to (java type, value) from an aapt text symbol file."""
    symbols = {}
    for line in r_txt.read_text().splitlines():
        java_type, res_type, name, value = line.split(" ", 3)
        symbols[(res_type, name)] = (java_type, value)
    return symbols


def write_r(package, names, symbols):
    classes = {}
    for res_type, name in filter(symbols.__contains__, names):  # R.txt may list what res/ lost
        java_type, value = symbols[(res_type, name)]
        classes.setdefault(res_type, []).append(f"    public static final {java_type} {name} = {value};")
    out = R_SOURCES / package.replace(".", "/") / "R.java"
    out.parent.mkdir(parents=True, exist_ok=True)
    body = "".join(
        f"  public static final class {res_type} {{\n" + "\n".join(fields) + "\n  }\n"
        for res_type, fields in sorted(classes.items())
    )
    out.write_text(f"package {package};\n\npublic final class R {{\n{body}}}\n")


def main():
    aars = sorted((TARGET / "aar").glob("*.aar"))
    inputs = [TARGET / "aar", *aars, MANIFEST, pathlib.Path(__file__), *(ROOT / "src/main/res").rglob("*")]
    if APK.exists() and (R_SOURCES / "com/mirono/R.java").exists() and newest([APK]) > newest(inputs):
        return
    folders = [unpack(aar) for aar in aars]
    res_dirs = [f / "res" for f in folders if (f / "res").is_dir()]
    fix_resources(res_dirs)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--max-res-version", "30",
               "-M", str(MANIFEST), "-I", FRAMEWORK, "-J", str(TARGET / "aapt-r"), "-F", str(APK)]
    for res in [*res_dirs, ROOT / "src/main/res"]:
        command += ["-S", str(res)]
    (TARGET / "aapt-r").mkdir(exist_ok=True)
    aapt = subprocess.run(command + ["--output-text-symbols", str(TARGET)], capture_output=True, text=True)
    if aapt.returncode:
        raise SystemExit(aapt.stdout + aapt.stderr)
    symbols = read_symbols(TARGET / "R.txt")
    write_r("com.mirono", symbols.keys(), symbols)
    libraries = {}
    for folder in folders:
        r_txt = folder / "R.txt"
        if r_txt.exists() and r_txt.stat().st_size:
            package = re.search(r'package="([^"]+)"', (folder / "AndroidManifest.xml").read_text()).group(1)
            libraries.setdefault(package, set()).update(read_symbols(r_txt).keys())
    for package, names in libraries.items():
        write_r(package, sorted(names), symbols)


if __name__ == "__main__":
    main()
