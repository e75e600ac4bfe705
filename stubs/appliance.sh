#!/usr/bin/env bash
# Stand-in for the server appliance that HostHeaderValidation runs on: it lays the appliance's
# config and temp folders, the wwwrun user and www group, and a plain sample ssf-ext.properties.
# Run as root; run again, it lays the sample afresh. The paths are read from the tool's source.
set -e
src="$(dirname "$0")/../src/main/java/org/zalbevex/teaming/tools/appliance/HostHeaderValidation.java"
constant() { sed -n "s/.* $1 = \"\(.*\)\";.*/\1/p" "$src"; }
dir=$(constant DIRNAME)
tempdir=$(constant TEMPDIRNAME)
file=$(constant FILENAME)
mkdir -p "$dir" "$tempdir"
getent group www > /dev/null || groupadd www
id wwwrun > /dev/null 2>&1 || useradd --system --gid www --no-create-home wwwrun
cat > "$dir$file" <<'SAMPLE'
# Sample extension settings laid by stubs/appliance.sh
session.timeout=30
upload.max.size=1048576
SAMPLE
chown wwwrun:www "$dir$file"
echo "Laid $dir$file"
