#!/bin/sh
# Stand-in for the FPO watermark program of the image tools (setting IMAGE/FPO/WATERMARK_APP, on the original
# Windows hosts ApplyWatermarkToFPO.bat): writes the image $1 lightened as a watermark into $2 (ImageMagick).
exec convert "$1" -fill white -colorize 40% "$2"
