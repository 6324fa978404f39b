#!/usr/bin/env bash
# Builds the project's JNI libraries for this machine (x86 or Arm) into target/native; $1 is the JDK (JNI headers).
set -euo pipefail
mkdir -p target/native
jni="-I$1/include -I$1/include/linux"
gcc -O2 -Wall -shared -fPIC $jni -o target/native/liblanraria-lib.so src/main/native/lanraria-lib.c
