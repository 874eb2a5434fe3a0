#!/usr/bin/env bash
# Runs in generate-sources (from the pom). Input: target/aars/{main,test}/*.aar, copied there
# by maven-dependency-plugin:copy-dependencies. Output:
#   target/classes       <- classes.jar of every main AAR + compiled R classes (app + libraries)
#   target/test-classes  <- classes.jar of every test-only AAR
#   target/resources.ap_ <- binary resource apk (app res + all AAR res) for Robolectric
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
rm -rf "$T/res-lib" "$T/gen-r" "$T/aar-x"
mkdir -p "$T/res-lib" "$T/gen-r" "$T/classes" "$T/test-classes"
for s in main test; do
  for a in "$T"/aars/$s/*.aar; do
    [ -f "$a" ] || continue
    x="$T/aar-x/$s/$(basename "$a" .aar)"; mkdir -p "$x"
    unzip -qo "$a" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' -d "$x" 2>/dev/null || true
  done
done
resargs=() pkgs=()
for d in "$T"/aar-x/main/*/; do
  n=$(basename "$d")
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$T/classes"; fi
  for j in "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d "$T/classes"; fi; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    cp -r "$d/res" "$T/res-lib/$n"
    resargs+=(-S "$T/res-lib/$n")
  fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
for d in "$T"/aar-x/test/*/; do
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$T/test-classes"; fi
done
# android:lStar (API 31, in androidx.core >= 1.7) is unknown to the API-29 framework-res: with -J,
# aapt 10 fails ("unable to find attribute android:lStar"). Drop it (R.styleable.*_android_lStar
# then does not exist; only ColorStateListInflaterCompat would touch it).
grep -rlE 'android:lStar' "$T/res-lib" | xargs -r sed -i -E '/android:lStar/d'
# aapt 1 does not know the <id name=".."/> shorthand that AARs (built by aapt2) use.
grep -rlE '<id name=' "$T/res-lib" | xargs -r sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
extra=$(printf '%s\n' "${pkgs[@]}" | grep -v '^com.garvetro.app$' | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${resargs[@]}" \
  -I "$FW" -F "$T/resources.ap_" -J "$T/gen-r" --extra-packages "$extra"
# The app's own R stays the one in src/main/java (public.xml keeps its ids); only the libraries' R are built.
javac -nowarn -encoding UTF-8 -d "$T/classes" $(find "$T/gen-r" -name R.java ! -path '*/com/garvetro/app/*')
echo "android-res: $(ls "$T"/aars/main | wc -l) main AARs, $(ls "$T"/aars/test | wc -l) test AARs, ${#resargs[@]} res args, R for $(echo "$extra" | tr ':' '\n' | wc -l) library packages"
