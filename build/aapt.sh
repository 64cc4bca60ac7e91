#!/usr/bin/env bash
# 解包 target/aar 里的 AAR：classes.jar（和 libs/*.jar）解进 target/classes，
# 资源改好后和本应用的资源一起交给 Debian 的 aapt，生成 R.java 和 target/app.ap_。
# 用法：aapt.sh <项目目录> <target 目录>
set -euo pipefail
base=$1
target=$2
fwres=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "缺 aapt：apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$fwres" ] || { echo "缺 $fwres：apt-get install android-framework-res" >&2; exit 1; }

work=$target/aar-x
stamp=$work/.done
mkdir -p "$target/classes" "$target/generated-sources/r"
if [ ! -f "$stamp" ] || [ -n "$(find "$target/aar" -newer "$stamp" -name '*.aar')" ]; then
    rm -rf "$work"
    mkdir -p "$work/fix/values"
    pkgs=()
    for aar in "$target"/aar/*.aar; do
        name=$(basename "$aar" .aar)
        d=$work/$name
        mkdir -p "$d"
        (cd "$d" && jar xf "$aar")
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -f "$j" ] && (cd "$target/classes" && jar xf "$j" && rm -rf META-INF)
        done
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
        # 3. -v30 及以上的资源目录不要
        if [ -d "$d/res" ]; then
            find "$d/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?' -exec rm -rf {} +
        fi
    done
    aapt dump resources "$fwres" 2>/dev/null \
        | sed -n 's/.*spec resource 0x[0-9a-f]* android:attr\/\([A-Za-z_0-9]*\):.*/\1/p' | sort -u > "$work/fw-attrs.txt"
    # 宏：名字和值，一行一个
    cat "$work"/*/res/values/*.xml 2>/dev/null \
        | perl -0777 -ne 'print "$1\t$2\n" while /<macro\s+name="([^"]+)"\s*>(.*?)<\/macro>/gs' > "$work/macros.txt"
    printf '<?xml version="1.0" encoding="utf-8"?>\n<resources>\n' > "$work/fix/values/attrs.xml"
    find "$work"/*/res -name '*.xml' -print0 | xargs -0 perl "$base/build/fixres.pl" \
        "$work/fw-attrs.txt" "$work/macros.txt" "$work/fix/values/attrs.xml"
    printf '</resources>\n' >> "$work/fix/values/attrs.xml"
    (IFS=:; echo "${pkgs[*]}") > "$work/packages.txt"
    touch "$stamp"
fi

# specialUse（API 34）这个前台服务类型 API 29 的 aapt 不认：只给 aapt 的那份清单里去掉。
sed 's/ android:foregroundServiceType="specialUse"//' "$base/src/main/AndroidManifest.xml" > "$work/AndroidManifest.xml"
args=()
for r in "$work"/*/res; do args+=(-S "$r"); done
aapt package -f -m --auto-add-overlay \
    -J "$target/generated-sources/r" \
    -M "$work/AndroidManifest.xml" \
    -S "$base/src/main/res" -S "$work/fix" "${args[@]}" \
    -I "$fwres" \
    -F "$target/app.ap_" \
    --extra-packages "$(cat "$work/packages.txt")"
