#!/bin/sh
# Unpacks the AARs that copy-dependencies put in target/aars (of the module whose target folder is $1,
# by default this one): their classes.jar and libs/*.jar into
# target/classes (so this module's jar carries them), and their resources into target/aar-res/<name>,
# rewritten so that Debian's aapt 10 takes them; target/aar-res/packages.txt lists "<name> <package>"
# for each AAR that has resources.
set -e
cd "${1:-$(dirname "$0")/target}"
rm -rf aar aar-res
mkdir -p classes aar aar-res
: > aar-res/packages.txt
for file in aars/*.aar; do
    name=$(basename "$file" .aar)
    mkdir -p "aar/$name"
    unzip -qo "$file" -d "aar/$name"
    if [ -f "aar/$name/classes.jar" ]; then unzip -qo "aar/$name/classes.jar" -d classes; fi
    for jar in "aar/$name"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d classes; fi
    done
    if [ -d "aar/$name/res" ] && [ -s "aar/$name/R.txt" ]; then
        cp -r "aar/$name/res" "aar-res/$name"
        find "aar-res/$name" -path '*/values*' -name '*.xml' -exec perl -0pi -e \
            's/<id name="([^"]*)"\s*\/>/<item type="id" name="$1"\/>/g; s/(<attr name="android:[^"]*")\s+format="[^"]*"/$1/g; s/<attr format="[^"]*"\s+(name="android:[^"]*")/<attr $1/g' {} +
        find "aar-res/$name" -path '*/layout*' -name '*.xml' -exec perl -pi -e 's/"\@id\//"\@+id\//g' {} +
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "aar/$name/AndroidManifest.xml" | head -n 1)
        echo "$name $package" >> aar-res/packages.txt
    fi
done
