#!/usr/bin/env bash
# Puts the AARs' classes on the class path and makes R with Debian's aapt (run by Maven in generate-sources).
# Usage: aapt.sh <basedir> <target>
set -euo pipefail
base=$1; target=$2
ex=$target/aar-exploded
mkdir -p "$ex" "$target/classes" "$target/test-classes" "$target/aapt" "$target/generated-sources/aapt"

res=(); pkgs=()
unpack() { # $1 = aar path, $2 = classes folder
    local name; name=$(basename "$1" .aar)
    local dir=$ex/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"; unzip -qo "$1" -d "$dir"
        # aapt v1: ids as <item type="id">, no format on android: attrs
        find "$dir" -path '*/res/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g;
            s#(<attr name="android:[^"]+") format="[^"]*"#\1#g; s#<attr format="[^"]*" (name="android:[^"]+")#<attr \1#g' {} +
    fi
    for j in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done
    if [ -d "$dir/res" ] || [ -s "$dir/R.txt" ]; then
        pkgs+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        [ -d "$dir/res" ] && res+=(-S "$dir/res")
    fi
    return 0
}

runtime=$(tr ':' ' ' < "$target/aars-runtime.txt")
for a in $runtime; do unpack "$a" "$target/classes"; done
for a in $(tr ':' ' ' < "$target/aars-test.txt"); do
    case " $runtime " in *" $a "*) ;; *) unpack "$a" "$target/test-classes";; esac
done

aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S "$base/src/main/res" "${res[@]}" -A "$base/src/main/assets" \
    -J "$target/generated-sources/aapt" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -F "$target/aapt/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/aapt/resources.ap_
android_custom_package=com.nortatra.mrbricolage
EOF
