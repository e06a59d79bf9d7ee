#!/bin/sh
# Unpacks the AARs that Maven copied to target/aar, puts their classes in target/classes, and makes
# R for the app and each library with Debian's aapt (R.java in target/gen, resources in target/r.apk).
set -e
cd target
res="" pkgs=""
for aar in aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d classes; fi
    if [ -d "$dir/res" ]; then
        # aapt v1 refuses <id name=".."/> in values.
        find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res="$res -S $dir/res"
    fi
    pkgs="$pkgs:$(grep -o -m1 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)"
done
rm -rf gen && mkdir -p gen classes
aapt p -f -m --auto-add-overlay -J gen -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res $res \
    --extra-packages "${pkgs#:}" -F r.apk
javac -nowarn -d classes $(find gen -name R.java)
