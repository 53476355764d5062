#!/bin/bash
# Runs in generate-sources (exec-maven-plugin). Needs: unzip, python3, Debian's aapt and
# android-framework-res. Input: the AARs that maven-dependency-plugin copied to target/aars.
# Also links the sources that compile (src/main/java and stubs/<folder>/, less the pom's exclusion list, whose
# entries are paths relative to src/main/java or stubs/<folder>/... and may end in a * glob) into target/sources.
# Output: AAR classes in target/classes, R.java (app + library packages) in
# target/generated-sources/r, target/aapt/resources.ap_ and Robolectric's
# com/android/tools/test_config.properties in target/test-classes.
set -euo pipefail
BASE=$(cd "$1" && pwd); T=$(cd "$2" && pwd)
PKG=$3; EXCLUDED=${4:-}
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
X=$T/aar; A=$T/aapt; GEN=$T/generated-sources/r
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW missing: apt-get install android-framework-res" >&2; exit 1; }
rm -rf "$X" "$A" "$GEN"; mkdir -p "$X" "$A" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"
# 0. the sources that compile, as links
SRC=$T/sources; rm -rf "$SRC"; mkdir -p "$SRC"
link() { local -; set -f  # root, path under root, path as the exclusion list names it
  for e in $EXCLUDED; do case "$3" in $e) return;; esac; done
  mkdir -p "$SRC/$(dirname "$2")"; ln -s "$1/$2" "$SRC/$2"
}
while read -r f; do link "$BASE/src/main/java" "$f" "$f"; done < <(cd "$BASE/src/main/java" && find . -name '*.java' -o -name '*.kt' | sed 's#^\./##')
for d in "$BASE"/stubs/*/; do
  [ -d "$d" ] || continue; d=${d%/}; while read -r f; do link "$d" "$f" "stubs/$(basename "$d")/$f"; done < <(cd "$d" && find . -name '*.java' -o -name '*.kt' | sed 's#^\./##')
done
# 1. unpack every AAR; put its classes (and libs/*.jar) into target/classes
for f in "$T"/aars/*.aar; do
  n=$(basename "$f" .aar); mkdir -p "$X/$n"; unzip -qo "$f" -d "$X/$n"
  for j in "$X/$n"/classes.jar "$X/$n"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"
  done
done
# 2. resources of the AARs, made digestible for aapt v1 (API 29 framework)
RES=(); for d in "$X"/*/res; do [ -n "$(ls -A "$d" 2>/dev/null)" ] && RES+=("$d"); done
aapt dump resources "$FW" | grep -oE 'spec resource 0x[0-9a-f]+ android:attr/[A-Za-z0-9_]+' \
  | sed 's#.*attr/##' | sort -u > "$A/framework-attrs.txt"
FRAMEWORK_ATTRS=$A/framework-attrs.txt MAX_API=29 python3 "$BASE/tools/fixres.py" "$A/libres" "${RES[@]}"
S=(); for d in "$A"/libres/*; do S+=(-S "$d"); done
ASSETS=(); [ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")
# 3. one aapt run: app R.java, symbol table, compiled resources for Robolectric
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" -S "$BASE/src/main/res" "${S[@]}" "${ASSETS[@]}" \
  --extra-packages eu.midetec.engine -I "$FW" -J "$GEN" --output-text-symbols "$A" -F "$A/resources.ap_"
# 4. R classes of the library packages, values taken from the app's table
python3 "$BASE/tools/genr.py" "$A/R.txt" "$GEN" "$X"/*/
# 5. tell Robolectric (4.18 reads only these three keys) where the binary resources are
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$A/resources.ap_
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_custom_package=$PKG
P
