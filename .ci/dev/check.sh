#!/bin/bash
# Usage: /work/devtools/check.sh OUTDIR FILE_OR_DIR...   (paths relative to /work/main or absolute)
# Compiles the given sources (dirs: all .java below them) with javac, taking every other class from
# sdk/, stubs/, /work/devtools/override and /work/devtools/alljoined (one copy of each class of
# the parts, 001_com first). Errors go to OUTDIR/errors.txt; a per-file count is printed.
# OUTDIR/classes holds what compiled; OUTDIR/closure.txt lists the source files javac pulled in.
out=$1; shift; mkdir -p "$out"; rm -rf "$out/classes"; mkdir -p "$out/classes"
cd /work/main
files=()
for a in "$@"; do if [ -d "$a" ]; then while IFS= read -r f; do files+=("$f"); done < <(find "$a" -name '*.java' ! -name '*.[0-9].java'); else files+=("$a"); fi; done
printf '%s\n' "${files[@]}" > "$out/files.txt"
javac -nowarn -encoding UTF-8 -Xmaxerrs 100000 -proc:none -d "$out/classes" -cp "$(cat /work/devtools/cp.txt)" \
  -sourcepath sdk/src/main/java:stubs/src/main/java:/work/devtools/override:/work/devtools/alljoined \
  -verbose @"$out/files.txt" > "$out/verbose.txt" 2>&1
grep -v '^\[' "$out/verbose.txt" > "$out/errors.txt"
grep -oE '^\[parsing started [^]]*\]' "$out/verbose.txt" | sed -E 's/^\[parsing started (SimpleFileObject\[)?//; s/\]*$//; s/^DirectoryFileObject\[([^:]*):/\1\//' | sort -u > "$out/closure.txt"
echo "errors: $(grep -c ': error:' "$out/errors.txt")"
grep ': error:' "$out/errors.txt" | sed -E 's/:[0-9]+: error:.*//' | sort | uniq -c | sort -rn | head -40
