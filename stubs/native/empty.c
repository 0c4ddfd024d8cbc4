/*
 * Stand-in for the native libraries that the code loads but whose functions it never calls
 * (c++_shared, FrameWork2, avutil-52, swresample-0, avcodec-55, avformat-55,
 * swscale-2, avfilter-4, ffmpeg_wrap, skia_hskim, Sooyoung-30): an empty library, so that
 * System.loadLibrary finds each name.
 */
typedef int stub_empty_library;
