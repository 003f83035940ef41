#!/bin/bash
# Build step run by Maven in generate-sources: unpacks the support library's AARs (their classes go
# to target/classes, test-scope ones such as androidx.test:monitor to target/test-classes), makes R
# and target/resources.ap_ with Debian's aapt, and makes the stand-in server's keystore with keytool.
set -e
cd "$(dirname "$0")"
T=target
mkdir -p $T/classes $T/test-classes $T/generated-sources/r
res=(-S src/main/res)
pkgs=()
for aar in $T/aar/*/*.aar; do
    scope=$(basename "$(dirname "$aar")")
    dir=$T/aar-x/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    out=$T/classes
    [ "$scope" = test ] && out=$T/test-classes
    unzip -qo "$dir/classes.jar" -d "$out" -x 'META-INF/*' 2>/dev/null || [ $? = 11 ]
    if [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $T/generated-sources/r -F $T/resources.ap_
if [ ! -f $T/server.jks ]; then
    hosts=$(awk '{for (i = 2; i <= NF; i++) printf "dns:%s,", $i}' stubs/hosts)
    keytool -genkeypair -keystore $T/server.jks -storepass changeit -keypass changeit -alias server \
        -keyalg RSA -validity 3650 -dname CN=stand-in -ext "SAN=${hosts%,}" >/dev/null 2>&1
    keytool -exportcert -keystore $T/server.jks -storepass changeit -alias server -file $T/server.cer >/dev/null 2>&1
    keytool -importcert -noprompt -keystore $T/trust.jks -storepass changeit -alias server -file $T/server.cer >/dev/null 2>&1
fi
