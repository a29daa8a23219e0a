#!/bin/sh
# Compiles the app's resources and assets with Debian's aapt into target/android/resources.ap_ (the table
# Robolectric reads), writes the libraries' R classes to target/generated-sources/aapt (the app keeps its own
# R.java), and points Robolectric at both through com/android/tools/test_config.properties.
set -e
cd "$(dirname "$0")"
project=$(cd .. && pwd)
libs=../android-libs/target/aar-res
mkdir -p target/android target/generated-sources/aapt target/test-classes/com/android/tools
# The first -S wins: the app's resources, then Material's, then AppCompat's, then the rest.
ordered=$(grep '^material-' $libs/packages.txt; grep '^appcompat-[0-9]' $libs/packages.txt;
          grep -v -e '^material-' -e '^appcompat-[0-9]' $libs/packages.txt)
dirs="-S ../src/main/res"
first=""
extra=""
while read -r name package; do
    dirs="$dirs -S $libs/$name"
    if [ -z "$first" ]; then first=$package; else extra="$extra:$package"; fi
done <<LIST
$ordered
LIST
aapt package -f -m --auto-add-overlay --no-version-vectors -M ../src/main/AndroidManifest.xml $dirs \
    -A ../src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    --custom-package "$first" --extra-packages "${extra#:}" \
    -J target/generated-sources/aapt -F target/android/resources.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$project/src/main/AndroidManifest.xml
android_resource_apk=$project/app/target/android/resources.ap_
android_custom_package=com.example.androidemptyproject
PROPS
