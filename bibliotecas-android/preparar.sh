#!/usr/bin/env bash
# Funde las clases de cada AAR (classes.jar y libs/*.jar) en target/classes, para que este módulo sea un jar
# común, y genera con aapt los R de la app y de cada biblioteca, más resources.ap_ para Robolectric.
# Uso: preparar.sh <target> <raíz del proyecto> <jar de recursos del framework>
set -euo pipefail
target=$1; raiz=$(cd "$2" && pwd); framework=$3
aar="$target/aar"; x="$target/aar-x"; gen="$target/r-gen"; clases="$target/classes"
rm -rf "$x" "$gen" && mkdir -p "$x" "$gen" "$clases"
res=(); paquetes=()
for f in "$aar"/*.aar; do
    n=$(basename "$f" .aar); d="$x/$n"
    unzip -q -o "$f" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$clases"
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$clases"; done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        # El aapt de Debian no acepta <id name="x"/> en values
        { grep -rl '<id name=' "$d/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
        res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
        paquetes+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
rm -f "$clases/META-INF/MANIFEST.MF"
extra=$(IFS=:; echo "${paquetes[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M "$raiz/src/main/AndroidManifest.xml" -S "$raiz/src/main/res" "${res[@]}" \
    -I "$framework" --extra-packages "$extra" -J "$gen" -F "$target/resources.ap_"
# BuildConfig, como lo genera el plugin de Android, en el paquete que importa la app (compilación de entrega)
mkdir -p "$gen/com/brivodex/acoply/campo"
echo 'package com.brivodex.acoply.campo; public final class BuildConfig { public static final boolean DEBUG = false; }' \
    > "$gen/com/brivodex/acoply/campo/BuildConfig.java"
javac -nowarn -d "$clases" $(find "$gen" -name '*.java')
# Robolectric encuentra el apk de recursos y el manifiesto por este archivo en el classpath de las pruebas
mkdir -p "$clases/com/android/tools"
cat > "$clases/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$raiz/src/main/AndroidManifest.xml
android_custom_package=com.brivodex.acoply
PROPS
