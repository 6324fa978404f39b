#!/usr/bin/env bash
# Builds the project's JNI libraries for this machine (x86 or Arm) into target/native; $1 is the JDK (JNI headers).
# OpenCV is Debian's (libopencv-java, libopencv-objdetect-dev): its Java classes go into target/classes,
# its JNI library is linked under the name that org.opencv.android.OpenCVLoader (from the OpenCV aar) loads.
set -euo pipefail
mkdir -p target/native target/classes
jni="-I$1/include -I$1/include/linux"
gcc -O2 -Wall -shared -fPIC $jni -o target/native/liblanraria-lib.so src/main/native/lanraria-lib.c
g++ -O2 -Wall -shared -fPIC $jni -I/usr/include/opencv4 -o target/native/libfacedetection-lib.so \
  src/main/native/facedetection-lib.cpp -lopencv_objdetect -lopencv_core
ln -sf /usr/lib/jni/libopencv_java460.so target/native/libopencv_java4.so
(cd target/classes && jar xf /usr/share/java/opencv-460.jar org && unzip -q -o ../opencv/opencv-*.aar classes.jar -d ../opencv \
  && jar xf ../opencv/classes.jar org/opencv/android)
