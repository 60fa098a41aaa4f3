#!/bin/sh
# Stand-in for the XMP writer of the image tools (setting IMAGE/FPO/PUT_XMP_APP, putXMP): writes the XMP packet
# of the file $1 into the image $2 (exiftool).
exec exiftool -q -overwrite_original "-xmp<=$1" "$2"
