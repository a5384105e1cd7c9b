#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs, builds the resources with aapt and the JNI stand-in with gcc.
# Arguments: Capacitor's src/main folder, the JDK's home.
set -euo pipefail
cap=$1 java_home=$2 t=target
mkdir -p $t/classes $t/generated-sources/r
res=(-S src/main/res -S "$cap/res") packages=()
for aar in $t/aar/*.aar; do
    d=${aar%.aar}
    rm -rf "$d" && unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
    if [ -d "$d/res" ]; then
        find "$d/res" -name 'values*.xml' -exec sed -i -E 's#<id name="([^"]*)"/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$d/res")
    fi
    [ -s "$d/R.txt" ] && packages+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$d/AndroidManifest.xml")")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -A src/main/assets -A "$cap/assets" -I /usr/share/android-framework-res/framework-res.apk \
    -F $t/resources.ap_ -J $t/generated-sources/r --custom-package com.getcapacitor.android --extra-packages "$extra"
gcc -shared -fPIC -I"$java_home/include" -I"$java_home/include/linux" -o $t/libclient.so stubs/client.c -lpthread
