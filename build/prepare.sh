#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AARs that Maven copied to
# target/aars, puts their classes in target/classes, merges their manifests into the app's and
# makes R (for the app and every library package) and the resource package Robolectric loads,
# with Debian's aapt (packages aapt and android-framework-res).
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target
rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r"

resources=(-S src/main/res)
packages=()
for aar in "$target"/aars/*.aar; do
  dir=$target/aar/$(basename "$aar" .aar)
  mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then (cd "$target/classes" && jar xf "$jar"); fi
  done
  rm -rf "$target/classes/META-INF/"*.SF "$target/classes/META-INF/"*.RSA "$target/classes/META-INF/"*.DSA
  if [ -d "$dir/res" ]; then
    # aapt v1 refuses a format on android: attrs inside declare-styleable ("already defined").
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's/(<attr name="android:[^"]*") format="[^"]*"/\1/g; s/<attr format="[^"]*" (name="android:[^"]*")/<attr \1/g' {} +
    # Forward @id references in library layouts: declare the ids of R.txt that its values do not.
    if [ -f "$dir/R.txt" ]; then
      declared=$(grep -rhoE '<item[^>]*type="id"[^>]*>' "$dir/res" | grep -oE 'name="[^"]+"' | cut -d'"' -f2 | sort -u || true)
      missing=$(awk '$2 == "id" { print $3 }' "$dir/R.txt" | sort -u | comm -23 - <(echo "$declared"))
      if [ -n "$missing" ]; then
        mkdir -p "$dir/res/values"
        { echo '<resources>'; for id in $missing; do echo "<item type=\"id\" name=\"$id\"/>"; done; echo '</resources>'; } > "$dir/res/values/forward-ids.xml"
      fi
    fi
    resources+=(-S "$dir/res")
  fi
  if [ -d "$dir/res" ] || [ -s "$dir/R.txt" ]; then
    packages+=("$(grep -oE 'package="[^"]+"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done

java build/MergeManifests.java src/main/AndroidManifest.xml "$target/aar" "$target/AndroidManifest.xml"

aapt package -f -m --auto-add-overlay \
  -M "$target/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  "${resources[@]}" -A src/main/assets \
  -J "$target/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -F "$target/resources.ap_"

# The app writes its shopping list to the relative path data/data/<package>/: the host's
# working directory (see surefire) stands for the device's root.
mkdir -p "$target/device/data/data/com.seltaria.multicookerrecipes"
