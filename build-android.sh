#!/usr/bin/env bash
# Called by Maven (generate-sources): unpacks the AARs into the class output folder,
# makes the libraries' R classes and packages the resources with aapt (Android 10's aapt1).
# Usage: build-android.sh <aar dir> <classes dir> <R source dir> <resources .ap_>
set -euo pipefail
aars=$1 classes=$2 rdir=$3 apk=$4
root=$(cd "$(dirname "$0")" && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
work=$(dirname "$apk")/aar-unpacked

rm -rf "$work" "$rdir"
mkdir -p "$work" "$classes" "$rdir"
res_args=()
packages=()
for aar in "$aars"/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$work/$name
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
    for jar in "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    if [ -d "$dir/res" ]; then
        # aapt1 wants ids as items and doesn't know android:lStar (API 31)
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
            -e 's#<id name=#<item type="id" name=#g' \
            -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' {} +
        find "$dir/res" -name '*.xml' -exec sed -i -e 's# android:lStar="[^"]*"##g' {} +
        res_args+=(-S "$dir/res")
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && [ -s "$dir/R.txt" ] && packages+=("$pkg")
done

first=${packages[0]}
extra=$(IFS=:; echo "${packages[*]:1}")
aapt package -f -m --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" -I "$framework" \
    -S "$root/src/main/res" "${res_args[@]}" \
    -J "$rdir" --custom-package "$first" --extra-packages "$extra" \
    -F "$apk"
