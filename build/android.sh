#!/bin/bash
# Android part of the Maven build (run by exec-maven-plugin in generate-sources):
# 1. puts the classes of every AAR that Maven fetched into target/classes (Maven puts no AAR on a class path);
# 2. links the app's resources with the AARs' resources through Debian's aapt into target/resources.ap_ and
#    generates R.java for the app and for every library package;
# 3. tells Robolectric where the linked resources and the manifest are.
set -e
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/aar-x $T/generated-sources/r $T/test-classes/com/android/tools
RES_ARGS=()
PKGS=()
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-x/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" 'classes.jar' 'res/*' 'AndroidManifest.xml' -d "$dir" 2>/dev/null || true
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $T/classes
    # The framework that aapt links against is Android 10 (API 29): drop resources for newer versions.
    if [ -d "$dir/res" ]; then
      find "$dir/res" -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[0-9])' -exec rm -rf {} +
      # aapt 1 knows neither <id> tags nor <macro>, nor ids used in a layout before they are declared: write ids
      # as items, put each macro's value in its place and declare ids where layouts use them.
      python3 - "$dir/res" <<'PY'
import re, sys, pathlib
files = list(pathlib.Path(sys.argv[1]).glob('values*/*.xml'))
macros = {}
for f in files:
    for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', f.read_text()):
        macros[name] = value
for f in pathlib.Path(sys.argv[1]).glob('*/*.xml'):
    text = f.read_text()
    new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    new = re.sub(r'<id name="([^"]+)">[^<]*</id>', r'<item type="id" name="\1"/>', new)
    new = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', new)
    # android:lStar is newer than API 29; an attr of the same R field name stands in for it.
    new = new.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
    new = re.sub(r'(<dimen name="[^"]+">)[0-9.]+%</dimen>', r'\g<1>0dp</dimen>', new)  # aapt 1 has no fraction dimens
    new = re.sub(r'@macro/([A-Za-z0-9_]+)', lambda m: macros[m.group(1)], new)
    if new != text:
        f.write_text(new)
for f in pathlib.Path(sys.argv[1]).glob('layout*/*.xml'):
    text = f.read_text()
    if 'app:layout_constraint' in text or 'constraint_referenced_ids' in text:
        f.unlink()  # ConstraintLayout is not in the build (material's time picker only)
    elif '"@id/' in text:
        f.write_text(text.replace('"@id/', '"@+id/'))
PY
    fi
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    RES_ARGS+=(-S "$dir/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" -A src/main/assets \
  -I $FRAMEWORK --extra-packages "$EXTRA" \
  -J $T/generated-sources/r -F $T/resources.ap_
ROOT=$(pwd)
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$ROOT/$T/resources.ap_
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_merged_assets=$ROOT/src/main/assets
android_custom_package=com.branotro.ilightsinv2
PROPS
