#!/bin/sh
# Stands in for the Android Gradle plugin's resource and AAR steps: puts the AARs' classes on the
# class path (target/classes), links the resources with aapt2 into target/toner.apk for
# Robolectric, and compiles the generated R classes.
set -e
out=target
rm -rf $out/aar $out/r && mkdir -p $out/aar $out/r $out/classes
links="" packages=""
for aar in $out/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$out/aar/$name
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $out/classes
    done
    if [ -d "$dir/res" ]; then
        aapt2 compile --dir "$dir/res" -o "$dir/res.zip"
        links="$links -R $dir/res.zip"
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
    fi
done
aapt2 compile --dir src/main/res -o $out/aar/app-res.zip
aapt2 link -I $out/android-link.jar --manifest src/main/AndroidManifest.xml --auto-add-overlay \
    $links -R $out/aar/app-res.zip --extra-packages "${packages#:}" --java $out/r -o $out/toner.apk
javac -nowarn -d $out/classes $(find $out/r -name '*.java')
