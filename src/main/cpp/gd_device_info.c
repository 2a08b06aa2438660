/*
 * gd_device_info: JNI library behind com.lanralor.tool.GDGetDeviceInfo.
 *
 * GDGetGpuCoreNum() loads the OpenCL ICD loader at run time (libOpenCL.so,
 * then libOpenCL.so.1) and returns CL_DEVICE_MAX_COMPUTE_UNITS of the first
 * platform's default device, or 0 when there is no loader, symbol, platform
 * or device. The few OpenCL types and constants used are declared here (values
 * from the OpenCL specification), so no OpenCL headers are needed to build it.
 */
#include <dlfcn.h>
#include <stddef.h>
#include <stdint.h>
#include <jni.h>

typedef int32_t cl_int;
typedef uint32_t cl_uint;
typedef uint64_t cl_device_type;              /* cl_bitfield */
typedef cl_uint cl_device_info;
typedef struct _cl_platform_id *cl_platform_id;
typedef struct _cl_device_id *cl_device_id;

#define CL_SUCCESS                   0
#define CL_DEVICE_TYPE_DEFAULT       (1 << 0)
#define CL_DEVICE_MAX_COMPUTE_UNITS  0x1002

typedef cl_int (*clGetPlatformIDs_fn)(cl_uint, cl_platform_id *, cl_uint *);
typedef cl_int (*clGetDeviceIDs_fn)(cl_platform_id, cl_device_type, cl_uint,
                                    cl_device_id *, cl_uint *);
typedef cl_int (*clGetDeviceInfo_fn)(cl_device_id, cl_device_info, size_t,
                                     void *, size_t *);

JNIEXPORT jint JNICALL
Java_com_lanralor_tool_GDGetDeviceInfo_GDGetGpuCoreNum(JNIEnv *env, jclass clazz)
{
    void *lib;
    clGetPlatformIDs_fn getPlatformIDs;
    clGetDeviceIDs_fn getDeviceIDs;
    clGetDeviceInfo_fn getDeviceInfo;
    cl_platform_id platform;
    cl_device_id device;
    cl_uint count = 0, units = 0;
    jint result = 0;

    (void)env;
    (void)clazz;

    lib = dlopen("libOpenCL.so", RTLD_NOW | RTLD_LOCAL);
    if (lib == NULL)
        lib = dlopen("libOpenCL.so.1", RTLD_NOW | RTLD_LOCAL);
    if (lib == NULL)
        return 0;

    /* Casting dlsym's void * to a function pointer is what POSIX allows. */
    *(void **)&getPlatformIDs = dlsym(lib, "clGetPlatformIDs");
    *(void **)&getDeviceIDs = dlsym(lib, "clGetDeviceIDs");
    *(void **)&getDeviceInfo = dlsym(lib, "clGetDeviceInfo");

    if (getPlatformIDs != NULL && getDeviceIDs != NULL && getDeviceInfo != NULL
        && getPlatformIDs(1, &platform, &count) == CL_SUCCESS && count > 0
        && getDeviceIDs(platform, CL_DEVICE_TYPE_DEFAULT, 1, &device, &count) == CL_SUCCESS
        && count > 0
        && getDeviceInfo(device, CL_DEVICE_MAX_COMPUTE_UNITS, sizeof(units),
                         &units, NULL) == CL_SUCCESS)
        result = (jint)units;

    dlclose(lib);
    return result;
}
