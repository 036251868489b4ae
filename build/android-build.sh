#!/usr/bin/env bash
# The Android build steps Maven has no plugin for, run by pom.xml before compiling:
# puts the AARs' classes on the class paths, compiles the app's resources with aapt (ids pinned
# by res/values/public.xml) into target/resources.apk, generates the libraries' R classes, writes
# Robolectric's test config and makes the presence API stand-in's certificate.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$PWD
target=$root/target
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$target/aar/unpacked" "$target/generated-sources/aapt"
mkdir -p "$target/aar/unpacked" "$target/generated-sources/aapt" "$target/classes" \
  "$target/test-classes/com/android/tools" "$target/stub"

resources=()
packages=()
for aar in "$target"/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$target/aar/unpacked/$name
  mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar" classes.jar res AndroidManifest.xml)
  if [ -f "$target/aar/main/$name.aar" ]; then classes=$target/classes; else classes=$target/test-classes; fi
  if [ -f "$dir/classes.jar" ]; then (cd "$classes" && jar xf "$dir/classes.jar"); fi
  [ "$classes" = "$target/classes" ] && [ -d "$dir/res" ] || continue
  # aapt1 rejects <id name="x"/>; it takes the older form of the same declaration.
  find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[^>]*/>#<item type="id" name="\1"/>#g' {} +
  resources+=(-S "$dir/res")
  package=$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  # androidx.viewpager.R is checked in with the app's sources.
  [ "$package" = androidx.viewpager ] || packages+=("$package")
done

extra=$(IFS=:; echo "${packages[*]:1}")
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" \
  -I "$framework" -F "$target/resources.apk" \
  -m -J "$target/generated-sources/aapt" --custom-package "${packages[0]}" --extra-packages "$extra"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
EOF

# A self-signed certificate for the three API host names, served by the stand-in and trusted by the
# app's JVM through javax.net.ssl.trustStore.
if [ ! -f "$target/stub/truststore.p12" ]; then
  keytool -genkeypair -keystore "$target/stub/keystore.p12" -storetype PKCS12 -storepass presence \
    -alias presence -keyalg RSA -keysize 2048 -validity 3650 -dname CN=presence.example \
    -ext SAN=dns:tracking.example,dns:presence-app.example,dns:presence.example
  keytool -exportcert -keystore "$target/stub/keystore.p12" -storepass presence -alias presence \
    -file "$target/stub/presence.crt"
  keytool -importcert -noprompt -keystore "$target/stub/truststore.p12" -storetype PKCS12 \
    -storepass presence -alias presence -file "$target/stub/presence.crt"
fi
