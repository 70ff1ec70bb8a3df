/* Native half of javax.comm: Linux serial ports through termios. A handle is a file descriptor. */
#include <jni.h>
#include <fcntl.h>
#include <termios.h>
#include <unistd.h>

static speed_t speed(int baud)
{
    switch (baud) {
    case 1200: return B1200;
    case 2400: return B2400;
    case 4800: return B4800;
    case 19200: return B19200;
    case 38400: return B38400;
    case 57600: return B57600;
    case 115200: return B115200;
    default: return B9600;
    }
}

JNIEXPORT jint JNICALL Java_javax_comm_SerialPort_openport(JNIEnv *env, jclass c, jstring name)
{
    const char *path = (*env)->GetStringUTFChars(env, name, 0);
    int fd = open(path, O_RDWR | O_NOCTTY | O_NONBLOCK);   /* no wait for a carrier */
    struct termios t;
    (*env)->ReleaseStringUTFChars(env, name, path);
    if (fd < 0)
        return -1;
    fcntl(fd, F_SETFL, 0);              /* reads wait again, up to VTIME */
    if (tcgetattr(fd, &t) < 0) {
        close(fd);
        return -1;
    }
    cfmakeraw(&t);                      /* 8 data bits, no parity */
    t.c_cflag &= ~CSTOPB;               /* 1 stop bit */
    t.c_cflag |= CLOCAL | CREAD;
    t.c_cc[VMIN] = 0;                   /* a read waits at most VTIME tenths of a second */
    t.c_cc[VTIME] = 1;
    tcsetattr(fd, TCSANOW, &t);
    return fd;
}

JNIEXPORT jboolean JNICALL Java_javax_comm_SerialPort_setspeed(JNIEnv *env, jclass c, jint fd, jint baud)
{
    struct termios t;
    if (tcgetattr(fd, &t) < 0)
        return JNI_FALSE;
    cfsetispeed(&t, speed(baud));
    cfsetospeed(&t, speed(baud));
    return tcsetattr(fd, TCSANOW, &t) == 0;
}

JNIEXPORT void JNICALL Java_javax_comm_SerialPort_closeport(JNIEnv *env, jclass c, jint fd)
{
    close(fd);
}

JNIEXPORT jint JNICALL Java_javax_comm_SerialInputStream_readbyte(JNIEnv *env, jclass c, jint fd)
{
    unsigned char b;
    return read(fd, &b, 1) == 1 ? b : -1;
}

JNIEXPORT jboolean JNICALL Java_javax_comm_SerialInputStream_clearcom(JNIEnv *env, jclass c, jint fd)
{
    return tcflush(fd, TCIFLUSH) == 0;
}

JNIEXPORT jboolean JNICALL Java_javax_comm_SerialOutputStream_writebyte(JNIEnv *env, jclass c, jint fd, jint b)
{
    unsigned char x = (unsigned char) b;
    return write(fd, &x, 1) == 1;
}
