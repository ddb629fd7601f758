#!/bin/bash
# Run by Maven at generate-sources. Unpacks the AARs that Maven copied into target/aars, puts their
# classes on the classpath (main AARs into target/classes, test AARs into target/test-classes), and
# compiles the app's resources with theirs through Debian's aapt: R into target/generated-sources/r,
# the resource apk into target/resources.ap_, and the test config that points Robolectric at both.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$PWD
resources=(-S src/main/res)
packages=()
for scope in main test; do
    classes=$root/target/$([ $scope = main ] && echo classes || echo test-classes)
    mkdir -p "$classes"
    for aar in target/aars/$scope/*.aar; do
        dir=target/aar/$(basename "$aar" .aar)
        rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "$root/$aar")
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then (cd "$classes" && jar xf "$root/$jar"); fi
        done
        if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
            resources+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
        fi
    done
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${resources[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J target/generated-sources/r -F target/resources.ap_
config=target/test-classes/com/android/tools
mkdir -p $config
cat > $config/test_config.properties <<END
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/target/resources.ap_
android_custom_package=com.nordatro.mobileid
END
