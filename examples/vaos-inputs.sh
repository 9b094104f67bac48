#!/usr/bin/env bash
# Makes the inputs examples/vaos.calls names, under target/vaos-example/: two versions of a small
# APK (Debian's aapt2, from a manifest) and a zip with one top-level folder.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/vaos-example
mkdir -p "$out/zip/pack/levels"
for version in 1 2; do
  cat > "$out/manifest.xml" <<XML
<manifest xmlns:android="http://schemas.android.com/apk/res/android"
    package="com.example.demo" android:versionCode="$version">
  <application android:label="Demo">
    <activity android:name=".MainActivity" android:exported="true" />
    <activity android:name=".SecondActivity" />
  </application>
</manifest>
XML
  /usr/bin/aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest "$out/manifest.xml" -o "$out/demo$version.apk"
done
echo "level 1" > "$out/zip/pack/levels/one.txt"
echo "settings" > "$out/zip/pack/config.txt"
rm -f "$out/data.zip"
(cd "$out/zip" && python3 -m zipfile -c ../data.zip pack)
