/*
 * facedetection-lib: the native half of com.lanraria.android.facedetection.DetectionBasedTracker,
 * a face detector on OpenCV's cascade classifier. Built for this machine by build/native.sh (g++,
 * Debian's OpenCV, the same version as the Java classes and their JNI library).
 */
#include <jni.h>
#include <vector>
#include <opencv2/core.hpp>
#include <opencv2/objdetect.hpp>

struct Detector {
  cv::CascadeClassifier classifier;
  int minFaceSize;
};

extern "C" {

JNIEXPORT jlong JNICALL Java_com_lanraria_android_facedetection_DetectionBasedTracker_nativeCreateObject(JNIEnv *env, jclass type, jstring cascadeName, jint minFaceSize) {
  const char *name = env->GetStringUTFChars(cascadeName, NULL);
  Detector *detector = new Detector();
  bool loaded = detector->classifier.load(name);
  env->ReleaseStringUTFChars(cascadeName, name);
  if (!loaded) {
    delete detector;
    env->ThrowNew(env->FindClass("java/lang/IllegalArgumentException"), "cascade could not be loaded");
    return 0;
  }
  detector->minFaceSize = minFaceSize;
  return (jlong) detector;
}

JNIEXPORT void JNICALL Java_com_lanraria_android_facedetection_DetectionBasedTracker_nativeDetect(JNIEnv *env, jclass type, jlong thiz, jlong inputImage, jlong faces) {
  Detector *detector = (Detector *) thiz;
  std::vector<cv::Rect> found;
  detector->classifier.detectMultiScale(*(cv::Mat *) inputImage, found, 1.1, 3, 0, cv::Size(detector->minFaceSize, detector->minFaceSize));
  /* a MatOfRect is a column of CV_32SC4 */
  cv::Mat(found, true).copyTo(*(cv::Mat *) faces);
}

JNIEXPORT void JNICALL Java_com_lanraria_android_facedetection_DetectionBasedTracker_nativeSetFaceSize(JNIEnv *env, jclass type, jlong thiz, jint size) {
  ((Detector *) thiz)->minFaceSize = size;
}

JNIEXPORT void JNICALL Java_com_lanraria_android_facedetection_DetectionBasedTracker_nativeDestroyObject(JNIEnv *env, jclass type, jlong thiz) {
  delete (Detector *) thiz;
}

}
