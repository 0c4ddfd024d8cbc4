#!/usr/bin/env bash
# Builds the native stand-ins (stubs/native) into OUT_DIR/libNAME.so for the names the code loads
# with System.loadLibrary. Usage: build.sh OUT_DIR (the build passes target/native).
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
out=${1:?usage: build.sh OUT_DIR}
java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$out"
cc() { gcc -shared -fPIC -O2 -Wall -I"$java_home/include" -I"$java_home/include/linux" -o "$out/lib$1.so" "$here/$2"; }
for name in c++_shared FrameWork2 avutil-52 swresample-0 avcodec-55 avformat-55 swscale-2 avfilter-4 \
    ffmpeg_wrap skia_hskim Sooyoung-30; do
  cc "$name" empty.c
done
cc EpubDocument epub_document.c
cc PdfReaderWrap pdf_reader_wrap.c
cc AudPlayer aud_player.c
cc Drm2 pdf_stream.c
