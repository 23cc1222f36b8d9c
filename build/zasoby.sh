#!/usr/bin/env bash
# Klasy i zasoby AAR-ów na ścieżkę klas, potem aapt: R.java bibliotek i resources.ap_ dla Robolectrica.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$T/aar-x" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/classes" "$T/generated-sources/r"

zasoby=() pakiety=(com/getcapacitor/android)
for a in "$T"/aar/*.aar; do
    d="$T/aar-x/$(basename "$a" .aar)"
    unzip -qo "$a" 'classes.jar' 'libs/*.jar' 'res/*' -d "$d" 2>/dev/null || true
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] || continue
        unzip -qo "$j" -x 'META-INF/*' '*module-info.class' -d "$T/classes" || [ $? -eq 11 ]
        # pakiety, których klasy czytają własne R
        pakiety+=($(unzip -p "$j" '*.class' | { grep -aoE '[A-Za-z0-9_]+(/[A-Za-z0-9_]+)+/R\$' || true; } | sed 's#/R\$$##' | sort -u))
    done
    if [ -d "$d/res" ]; then
        # aapt 1 nie zna skrótu <id name="x"/>
        find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
        zasoby+=(-S "$d/res")
    fi
done

extra=$(printf '%s\n' "${pakiety[@]}" | sort -u | grep -vxE 'pl/mirotor/kierowca|androidx/viewpager' | tr / . | paste -sd:)

# tablica frameworka API 31 (Debian's framework-res.apk nie ma android:lStar)
(cd "$T/framework" && rm -f ../framework.apk && zip -q ../framework.apk AndroidManifest.xml resources.arsc)

aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -S src/main/res -S "$CAP/res" "${zasoby[@]}" \
    -A src/main/assets -A "$CAP/assets" -I "$T/framework.apk" \
    -J "$T/generated-sources/r" --extra-packages "$extra" -F "$T/resources.ap_"
# R aplikacji jest w src
rm -f "$T/generated-sources/r/pl/mirotor/kierowca/R.java"

mkdir -p "$T/classes/com/android/tools"
cat > "$T/classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=pl.mirotor.kierowca
EOF
