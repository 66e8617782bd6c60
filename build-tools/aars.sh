#!/usr/bin/env bash
# Build step run by the pom (generate-sources): unpacks the AndroidX AARs that Maven copied to
# target/aars (and target/test-aars), puts their classes where the compile and test class paths see
# them, runs Debian's aapt over the app's and the libraries' resources (R.java, R.txt and the
# resource package Robolectric loads), and writes each library's own R class from its R.txt with
# the app's ids.
set -euo pipefail
base="$1"; frameworkres="$2"; target="${3:-$base/target}"
un="$target/aar-unpacked"
mkdir -p "$un" "$target/classes" "$target/test-classes" "$target/generated-sources/aapt" "$target/aapt"

unpack() { # aar-dir classes-dir
    local aar name dir
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar); dir="$un/$name"
        if [ ! -e "$dir/.done" ]; then
            rm -rf "$dir"; mkdir -p "$dir"
            unzip -q -o "$aar" -d "$dir"
            for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
                if [ -e "$jar" ]; then unzip -q -o "$jar" -d "$2" -x 'META-INF/*' || [ $? -eq 11 ]; fi
            done
            fixvalues "$dir"
            touch "$dir/.done"
        fi
    done
}

# aapt v1 can't read some of the newer values syntax: rewrite it to the older forms.
fixvalues() {
    [ -d "$1/res" ] || return 0
    find "$1/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#<id name="([^"]+)">\s*</id>#<item type="id" name="\1"/>#g' \
            -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
            -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' \
            -e 's#<dimen name="([^"]+)">([0-9.]+)%</dimen>#<item type="fraction" name="\1">\2%</item>#g' \
            -e '/<attr name="android:lStar"\/>/d' \
            {} +
    # ids a library refers to before declaring them
    if grep -q '^int id ' "$1/R.txt" 2>/dev/null; then
        mkdir -p "$1/res/values"
        { echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
          grep -rhoE '<item[^>]*type="id"[^>]*>' "$1/res" | sed -E 's/.*name="([^"]+)".*/\1/' | sort -u > "$1/declared-ids" || true
          awk -v declared="$1/declared-ids" 'BEGIN{while((getline l < declared)>0) d[l]=1} $2=="id" && !($3 in d){print "    <item type=\"id\" name=\"" $3 "\"/>"}' "$1/R.txt"
          echo '</resources>'; } > "$1/res/values/zz_declared_ids.xml"
    fi
}

unpack "$target/aars" "$target/classes"
unpack "$target/test-aars" "$target/test-classes"

# One aapt run: the app's R, its R.txt and the resource package.
args=()
for aar in "$target/aars"/*.aar; do
    dir="$un/$(basename "$aar" .aar)"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then args+=(-S "$dir/res"); fi
done
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" -I "$frameworkres" \
    -S "$base/src/main/res" "${args[@]}" "${assets[@]}" \
    -J "$target/generated-sources/aapt" --output-text-symbols "$target/aapt" \
    -F "$target/resources.ap_"

# Each library's R: the entries of its R.txt, with the values the app's R.txt gives them. A
# styleable index of a framework attribute that API 29's framework lacks (android:lStar) takes the
# index of the library's own attribute of that name, which the library reads in its place.
for aar in "$target/aars"/*.aar; do
    dir="$un/$(basename "$aar" .aar)"
    [ -s "$dir/R.txt" ] || continue
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] || continue
    out="$target/generated-sources/aapt/${pkg//.//}"; mkdir -p "$out"
    awk -v pkg="$pkg" '
        FNR==NR { key=$2 " " $3; line=$0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", line); val[key]=line; typ[key]=$1; next }
        { key=$2 " " $3; if (!(key in val) && $2 == "styleable") { alias=$3; sub(/_android_/, "_", alias); if (("styleable " alias) in val) { val[key]=val["styleable " alias]; typ[key]=typ["styleable " alias] } }
          if (key in val && !(key in seen)) { seen[key]=1; cls[$2]=cls[$2] "        public static final " typ[key] " " $3 " = " (typ[key]=="int[]" ? "{" substr(val[key],2,length(val[key])-2) "}" : val[key]) ";\n" } }
        END { print "package " pkg ";\n\npublic final class R {"; for (c in cls) print "    public static final class " c " {\n" cls[c] "    }"; print "}" }
    ' "$target/aapt/R.txt" "$dir/R.txt" > "$out/R.java"
done
