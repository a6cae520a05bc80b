/*
 * Stand-in for the native streaming client library (the real one can't be had).
 * Video and audio decoding are the real library's and are not rebuilt; this one does the talking
 * to the game server for real, over TCP, one text line per message (see README).
 */
#include <jni.h>
#include <netdb.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define PAD(name) Java_jp_co_tb_kan4_game_nativeInterface_GCGamePad_##name

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int sock = -1;
static char host[256], token[1024];
static int port, audioRate, audioFrames, decoderType, decoderSize;
static int closeReason, closeKey;
static JavaVM *jvm;
static jclass activityClass;
static pthread_t reader;
static int readerRunning;

/* Sends one line; true only when it went out on a live connection. */
static jboolean sendLine(const char *fmt, ...)
{
    char line[2048];
    va_list ap;
    va_start(ap, fmt);
    int n = vsnprintf(line, sizeof line - 1, fmt, ap);
    va_end(ap);
    if (n < 0)
        return JNI_FALSE;
    if (n > (int)sizeof line - 2)
        n = sizeof line - 2;
    line[n++] = '\n';
    pthread_mutex_lock(&lock);
    int ok = sock >= 0 && send(sock, line, n, MSG_NOSIGNAL) == n;
    pthread_mutex_unlock(&lock);
    return ok ? JNI_TRUE : JNI_FALSE;
}

static void copyString(JNIEnv *env, jstring s, char *to, size_t size)
{
    const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    snprintf(to, size, "%s", c ? c : "");
    if (c)
        (*env)->ReleaseStringUTFChars(env, s, c);
}

static void handleLine(JNIEnv *env, char *line, jmethodID onAppMsg)
{
    if (strncmp(line, "APPMSG ", 7) == 0) {
        jstring text = (*env)->NewStringUTF(env, line + 7);
        (*env)->CallStaticVoidMethod(env, activityClass, onAppMsg, text);
        (*env)->DeleteLocalRef(env, text);
    } else if (strncmp(line, "CLOSE ", 6) == 0) {
        sscanf(line + 6, "%d %d", &closeReason, &closeKey);
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

/* Reads the server's lines until the connection ends, then tells the activity once. */
static void *readLoop(void *arg)
{
    int s = (int)(long)arg;
    JNIEnv *env;
    (*jvm)->AttachCurrentThread(jvm, (void **)&env, NULL);
    jmethodID onAppMsg = (*env)->GetStaticMethodID(env, activityClass, "recvAppMsgCallbackForNative", "(Ljava/lang/String;)V");
    jmethodID onStop = (*env)->GetStaticMethodID(env, activityClass, "stopCallbackForNative", "()V");
    char buf[4096];
    size_t len = 0;
    ssize_t n;
    while ((n = recv(s, buf + len, sizeof buf - 1 - len, 0)) > 0) {
        len += n;
        char *start = buf, *nl;
        while ((nl = memchr(start, '\n', buf + len - start)) != NULL) {
            *nl = 0;
            if (nl > start && nl[-1] == '\r')
                nl[-1] = 0;
            handleLine(env, start, onAppMsg);
            start = nl + 1;
        }
        len -= start - buf;
        memmove(buf, start, len);
        if (len == sizeof buf - 1)
            len = 0; /* a line longer than the buffer is dropped */
    }
    (*env)->CallStaticVoidMethod(env, activityClass, onStop);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

JNIEXPORT void JNICALL Java_jp_co_tb_kan4_game_activity_StreamingModeActivity_gc_1set_1object(JNIEnv *env, jclass cls)
{
    (*env)->GetJavaVM(env, &jvm);
    if (activityClass == NULL)
        activityClass = (*env)->NewGlobalRef(env, cls);
    pthread_mutex_lock(&lock);
    int s = sock;
    pthread_mutex_unlock(&lock);
    if (s >= 0 && !readerRunning)
        readerRunning = pthread_create(&reader, NULL, readLoop, (void *)(long)s) == 0;
}

JNIEXPORT jint JNICALL PAD(CreateClient)(JNIEnv *env, jclass cls)
{
    struct addrinfo hints = {0}, *res;
    char service[16];
    hints.ai_socktype = SOCK_STREAM;
    snprintf(service, sizeof service, "%d", port);
    if (getaddrinfo(host, service, &hints, &res) != 0)
        return -1;
    int s = socket(res->ai_family, res->ai_socktype, res->ai_protocol);
    if (s >= 0 && connect(s, res->ai_addr, res->ai_addrlen) != 0) {
        close(s);
        s = -1;
    }
    freeaddrinfo(res);
    if (s < 0)
        return -1;
    pthread_mutex_lock(&lock);
    sock = s;
    closeReason = closeKey = 0;
    pthread_mutex_unlock(&lock);
    sendLine("TOKEN %s", token);
    sendLine("AUDIO %d %d", audioRate, audioFrames);
    sendLine("DECODER %d %d", decoderType, decoderSize);
    return 0;
}

JNIEXPORT void JNICALL PAD(stopClient)(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    if (sock >= 0)
        shutdown(sock, SHUT_RDWR);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL PAD(DestroyClient)(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    int s = sock;
    sock = -1;
    pthread_mutex_unlock(&lock);
    if (s >= 0)
        shutdown(s, SHUT_RDWR);
    if (readerRunning && !pthread_equal(reader, pthread_self())) {
        pthread_join(reader, NULL);
        readerRunning = 0;
    }
    if (s >= 0)
        close(s);
}

JNIEXPORT void JNICALL PAD(setServerAddress)(JNIEnv *env, jclass cls, jstring h, jint p)
{
    copyString(env, h, host, sizeof host);
    port = p;
}

JNIEXPORT void JNICALL PAD(setSecurityToken)(JNIEnv *env, jclass cls, jstring t)
{
    copyString(env, t, token, sizeof token);
}

JNIEXPORT void JNICALL PAD(setOpenslesAudio)(JNIEnv *env, jclass cls, jint rate, jint frames)
{
    audioRate = rate;
    audioFrames = frames;
}

JNIEXPORT void JNICALL PAD(set_1decoder_1type)(JNIEnv *env, jclass cls, jint type, jint size)
{
    decoderType = type;
    decoderSize = size;
}

JNIEXPORT jboolean JNICALL PAD(sendInput)(JNIEnv *env, jclass cls, jint axis, jint value)
{
    return sendLine("INPUT %d %d", axis, value);
}

JNIEXPORT void JNICALL PAD(sendMouse)(JNIEnv *env, jclass cls, jint axisX, jint x, jint axisY, jint y)
{
    sendLine("MOUSE %d %d %d %d", axisX, x, axisY, y);
}

JNIEXPORT jboolean JNICALL PAD(sendMultitouchMove)(JNIEnv *env, jclass cls, jint axis, jint x, jint y, jint state)
{
    return sendLine("TOUCH %d %d %d %d", axis, x, y, state);
}

JNIEXPORT jboolean JNICALL PAD(sendAppMessage)(JNIEnv *env, jclass cls, jstring message)
{
    char text[1024];
    copyString(env, message, text, sizeof text);
    return sendLine("APPMSG %s", text);
}

JNIEXPORT void JNICALL PAD(setTouchInputName)(JNIEnv *env, jclass cls, jstring name)
{
    char text[256];
    copyString(env, name, text, sizeof text);
    sendLine("TOUCHNAME %s", text);
}

JNIEXPORT void JNICALL PAD(Pause)(JNIEnv *env, jclass cls, jint pause)
{
    sendLine("PAUSE %d", pause);
}

JNIEXPORT jint JNICALL PAD(getServerSideCloseReason)(JNIEnv *env, jclass cls)
{
    return closeReason;
}

JNIEXPORT jint JNICALL PAD(getServerSideCloseKey)(JNIEnv *env, jclass cls)
{
    return closeKey;
}
