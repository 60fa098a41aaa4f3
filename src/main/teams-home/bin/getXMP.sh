#!/bin/sh
# Stand-in for the XMP reader of the image tools (setting IMAGE/FPO/GET_XMP_APP, getXMP): writes the XMP packet
# of the image $1 into the file $2, empty when it has none (exiftool).
exec exiftool -b -xmp "$1" > "$2"
