#!/usr/bin/env bash
# The Android part of the Maven build (run at generate-sources):
# unpacks the AAR dependencies (classes into target/classes, test-only ones into target/test-classes),
# makes R for the app and every library with Debian's aapt (v1), packs resources and assets into
# target/app.ap_ for Robolectric, and builds the native stand-ins under stubs/native with gcc.
# Usage: android-build.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$1
framework=$2
root=$(cd "$(dirname "$0")/.." && pwd)
work=$target/aar-unpacked
rm -rf "$work"
mkdir -p "$work" "$target/classes" "$target/test-classes"

unpack() { # $1 = aar, $2 = classes dir
  local name dir
  name=$(basename "$1" .aar)
  dir=$work/$name
  mkdir -p "$dir"
  (cd "$dir" && jar xf "$1")
  for j in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$j" ] && (cd "$2" && jar xf "$j")
  done
  rm -rf "$2/META-INF/MANIFEST.MF"
}

for aar in "$target"/aars/main/*.aar; do
  [ -f "$aar" ] && unpack "$aar" "$target/classes"
done
for aar in "$target"/aars/test/*.aar; do
  [ -f "$aar" ] || continue
  [ -f "$target/aars/main/$(basename "$aar")" ] && continue
  unpack "$aar" "$target/test-classes"
done

# Library resources, rewritten where aapt v1 rejects newer syntax (only the unpacked copies).
res_args=(-S "$root/src/main/res")
packages=()
for dir in "$work"/*/; do
  [ -f "$dir/AndroidManifest.xml" ] || continue
  # test-only AARs give no resources to the app
  [ -f "$target/aars/main/$(basename "$dir").aar" ] || continue
  [ -d "$dir/res" ] || continue
  find "$dir/res" -name '*.xml' -path '*/values*' -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]*)"( */)?>#<item type="id" name="\1"/>#g' \
    -e 's#<id name="([^"]*)"></id>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
    -e 's#<attr name="android:lStar"( */)?>#<attr name="android_lStar" format="float"/>#g'
  find "$dir/res" -name '*.xml' ! -path '*/values*' -print0 | xargs -0 -r sed -i -E \
    -e 's#"@id/#"@+id/#g' -e 's# android:lStar="[^"]*"##g'
  find "$dir/res" -name '*.xml' -path '*/values*' -print0 | xargs -0 -r sed -i -E -e 's# android:lStar="[^"]*"##g'
  res_args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
done

mkdir -p "$target/generated-sources/aapt"
assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" -I "$framework" \
  "${res_args[@]}" "${assets[@]}" \
  -J "$target/generated-sources/aapt" -F "$target/app.ap_" \
  ${extra:+--extra-packages "$extra"}

# Native stand-ins (stubs/native/*.c), one shared library each, on -Djava.library.path.
mkdir -p "$target/native"
java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
for c in "$root"/stubs/native/*.c; do
  [ -f "$c" ] || continue
  gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$target/native/lib$(basename "$c" .c).so" "$c"
done

# The key of the local HTTPS stand-ins (stubs/stubs/server), also the trust store of the test and start runs.
if [ ! -f "$target/stub-tls.p12" ]; then
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub \
    -ext SAN=dns:api.example,dns:iap-server.example,dns:cdn.vendor.example,dns:api.vendor.example \
    -storetype PKCS12 -keystore "$target/stub-tls.p12" -storepass stubpass -keypass stubpass >/dev/null 2>&1
fi
