#!/bin/bash
# Snapshot /work/main into the worktree /work/integ, find what compiles, regenerate pom, build and test there.
set -e
cd /work/integ
git reset -q --hard "$(git -C /work/main rev-parse HEAD)"
git clean -qfd -e target/
rsync -a --delete --exclude /target/ --exclude /.git /work/main/ /work/integ/
export INTEG_ROOT=/work/integ
python3 /work/devtools/integrate.py | tail -3
JCP=/tmp/integ/classes:$(cat /work/devtools/cp.txt)
: > /work/devtools/tests.txt
for t in $(find src/test -name '*.java' | sort); do
  rm -rf /tmp/tc; mkdir -p /tmp/tc
  if javac -nowarn -d /tmp/tc -cp "$JCP" "$t" >/dev/null 2>&1; then echo "$t" >> /work/devtools/tests.txt; else echo "test out: $t"; fi
done
python3 /work/devtools/genpom.py
python3 /work/devtools/genreadme.py
rm -rf target/joined-src target/classes target/test-classes
scripts/test.sh > /tmp/land-mvn.log 2>&1 && echo "BUILD OK" || { echo "BUILD FAILED"; grep -E "ERROR|FAIL|Tests run:|start:" /tmp/land-mvn.log | head -40; }
grep -E "Tests run:.*Fail" /tmp/land-mvn.log | tail -1
