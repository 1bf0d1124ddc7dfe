/* vulkan_collector: JSON text, loading Vulkan through dlopen, instance/device set-up, step log. */
#define _GNU_SOURCE
#include "vc.h"

#include <dlfcn.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <vulkan/vk_icd.h>

/* ---- JSON ---- */

void jb_init(jbuf *b) {
    b->cap = 4096;
    b->s = malloc(b->cap);
    b->s[0] = 0;
    b->len = 0;
    b->first = 1;
}

static void jb_vraw(jbuf *b, const char *fmt, va_list ap) {
    va_list aq;
    va_copy(aq, ap);
    int n = vsnprintf(b->s + b->len, b->cap - b->len, fmt, aq);
    va_end(aq);
    if (n < 0) return;
    if (b->len + (size_t)n + 1 > b->cap) {
        while (b->len + (size_t)n + 1 > b->cap) b->cap *= 2;
        b->s = realloc(b->s, b->cap);
        vsnprintf(b->s + b->len, b->cap - b->len, fmt, ap);
    }
    b->len += (size_t)n;
}

void jb_raw(jbuf *b, const char *fmt, ...) {
    va_list ap;
    va_start(ap, fmt);
    jb_vraw(b, fmt, ap);
    va_end(ap);
}

/* A comma before every value but the first of an object or array. */
static void jb_sep(jbuf *b) {
    if (!b->first) jb_raw(b, ",");
    b->first = 0;
}

static void jb_quoted(jbuf *b, const char *v) {
    jb_raw(b, "\"");
    for (const unsigned char *p = (const unsigned char *)(v ? v : ""); *p; p++) {
        if (*p == '"' || *p == '\\') jb_raw(b, "\\%c", *p);
        else if (*p == '\n') jb_raw(b, "\\n");
        else if (*p < 0x20) jb_raw(b, "\\u%04x", *p);
        else jb_raw(b, "%c", *p);
    }
    jb_raw(b, "\"");
}

void jb_key(jbuf *b, const char *key) {
    jb_sep(b);
    jb_quoted(b, key);
    jb_raw(b, ":");
    b->first = 1; /* the value that follows takes no comma */
}

void jb_str(jbuf *b, const char *v) { jb_sep(b); jb_quoted(b, v); }

void jb_open(jbuf *b, const char *key, char bracket) {
    if (key) jb_key(b, key);
    jb_sep(b);
    jb_raw(b, "%c", bracket);
    b->first = 1;
}

void jb_close(jbuf *b, char bracket) {
    jb_raw(b, "%c", bracket);
    b->first = 0;
}

void jb_kstr(jbuf *b, const char *key, const char *v) { jb_key(b, key); jb_str(b, v); }
void jb_kint(jbuf *b, const char *key, long long v) { jb_key(b, key); jb_sep(b); jb_raw(b, "%lld", v); }
void jb_kbool(jbuf *b, const char *key, int v) { jb_key(b, key); jb_sep(b); jb_raw(b, v ? "true" : "false"); }

void jb_kdbl(jbuf *b, const char *key, double v) {
    jb_key(b, key);
    jb_sep(b);
    if (v != v || v > 1e300 || v < -1e300) v = 0; /* JSON has no NaN or infinity */
    jb_raw(b, "%.4f", v);
}

/* ---- steps and errors ---- */

/* Appends one line to the step log, closed at once so a crash leaves the step behind. */
void vc_step(vc *c, const char *fmt, ...) {
    if (!c->log) return;
    FILE *f = fopen(c->log, "a");
    if (!f) return;
    va_list ap;
    va_start(ap, fmt);
    vfprintf(f, fmt, ap);
    va_end(ap);
    fputc('\n', f);
    fclose(f);
}

int vc_fail(vc *c, const char *code, const char *fmt, ...) {
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(c->errMsg, sizeof c->errMsg, fmt, ap);
    va_end(ap);
    snprintf(c->errCode, sizeof c->errCode, "%s", code);
    vc_step(c, "error %s: %s", c->errCode, c->errMsg);
    return -1;
}

char *vc_error_json(vc *c) {
    jbuf b;
    jb_init(&b);
    jb_open(&b, NULL, '{');
    jb_kbool(&b, "success", 0);
    jb_kstr(&b, "errorCode", c->errCode[0] ? c->errCode : "UNKNOWN");
    jb_kstr(&b, "errorMessage", c->errMsg);
    jb_close(&b, '}');
    vc_close(c);
    return b.s;
}

void vc_version(char *out, size_t n, uint32_t v) {
    snprintf(out, n, "%u.%u.%u", VK_API_VERSION_MAJOR(v), VK_API_VERSION_MINOR(v), VK_API_VERSION_PATCH(v));
}

/* ---- loading ---- */

/*
 * driverPath NULL: the system loader libvulkan.so.1. Otherwise the driver .so itself: its
 * vkGetInstanceProcAddr, else the ICD entry vk_icdGetInstanceProcAddr (Mesa's drivers), after the
 * ICD interface negotiation when the driver offers it. The library stays loaded (drivers are not
 * made to be unloaded).
 */
int vc_open(vc *c, const char *driverPath, const char *log) {
    memset(c, 0, sizeof *c);
    c->log = log;
    uint32_t iface = 5;
    if (!driverPath) {
        vc_step(c, "dlopen libvulkan.so.1");
        void *lib = dlopen("libvulkan.so.1", RTLD_NOW | RTLD_LOCAL);
        if (!lib) lib = dlopen("libvulkan.so", RTLD_NOW | RTLD_LOCAL);
        if (!lib) return vc_fail(c, "LOADER_NOT_FOUND", "%s", dlerror());
        c->gipa = (PFN_vkGetInstanceProcAddr)dlsym(lib, "vkGetInstanceProcAddr");
        if (!c->gipa) return vc_fail(c, "NO_GET_INSTANCE_PROC_ADDR", "libvulkan.so.1 exports no vkGetInstanceProcAddr");
        snprintf(c->loader, sizeof c->loader, "libvulkan.so.1");
    } else {
        vc_step(c, "dlopen %s", driverPath);
        void *lib = dlopen(driverPath, RTLD_NOW | RTLD_LOCAL);
        if (!lib) return vc_fail(c, "DLOPEN_FAILED", "%s", dlerror());
        const char *entry = "vkGetInstanceProcAddr";
        c->gipa = (PFN_vkGetInstanceProcAddr)dlsym(lib, entry);
        if (!c->gipa) {
            entry = "vk_icdGetInstanceProcAddr";
            c->gipa = (PFN_vkGetInstanceProcAddr)dlsym(lib, entry);
        }
        if (!c->gipa)
            return vc_fail(c, "NO_GET_INSTANCE_PROC_ADDR",
                           "%s exports neither vkGetInstanceProcAddr nor vk_icdGetInstanceProcAddr", driverPath);
        PFN_vk_icdNegotiateLoaderICDInterfaceVersion negotiate =
            (PFN_vk_icdNegotiateLoaderICDInterfaceVersion)dlsym(lib, "vk_icdNegotiateLoaderICDInterfaceVersion");
        if (negotiate) {
            vc_step(c, "vk_icdNegotiateLoaderICDInterfaceVersion");
            VkResult r = negotiate(&iface);
            if (r != VK_SUCCESS) return vc_fail(c, "ICD_NEGOTIATE_FAILED", "interface negotiation failed: %d", (int)r);
        } else if (strcmp(entry, "vk_icdGetInstanceProcAddr") == 0) {
            iface = 1; /* an ICD that does not negotiate speaks interface 1 at most */
        }
        const char *base = strrchr(driverPath, '/');
        snprintf(c->loader, sizeof c->loader, "%s (%s, ICD interface %u)", base ? base + 1 : driverPath, entry, iface);
    }
    uint32_t v = VK_API_VERSION_1_0;
    PFN_vkEnumerateInstanceVersion ev = (PFN_vkEnumerateInstanceVersion)c->gipa(NULL, "vkEnumerateInstanceVersion");
    if (ev && ev(&v) != VK_SUCCESS) v = VK_API_VERSION_1_0;
    char ver[32];
    vc_version(ver, sizeof ver, v);
    size_t n = strlen(c->loader);
    snprintf(c->loader + n, sizeof c->loader - n, " %s", ver);
    /* Ask for at most 1.3; an ICD below interface 5 only accepts 1.0. */
    c->apiVersion = VK_MAKE_API_VERSION(0, VK_API_VERSION_MAJOR(v), VK_API_VERSION_MINOR(v), 0);
    if (c->apiVersion > VK_API_VERSION_1_3) c->apiVersion = VK_API_VERSION_1_3;
    if (iface < 5) c->apiVersion = VK_API_VERSION_1_0;
    return 0;
}

int vc_instance(vc *c) {
    PFN_vkCreateInstance create = (PFN_vkCreateInstance)c->gipa(NULL, "vkCreateInstance");
    if (!create) return vc_fail(c, "MISSING_FUNCTION", "vkCreateInstance");
    VkApplicationInfo app = {VK_STRUCTURE_TYPE_APPLICATION_INFO, NULL, "vulkan_collector", 1, "none", 0, c->apiVersion};
    VkInstanceCreateInfo ci = {VK_STRUCTURE_TYPE_INSTANCE_CREATE_INFO, NULL, 0, &app, 0, NULL, 0, NULL};
    vc_step(c, "vkCreateInstance");
    VkResult r = create(&ci, NULL, &c->inst);
    if (r != VK_SUCCESS) {
        c->inst = VK_NULL_HANDLE;
        return vc_fail(c, "CREATE_INSTANCE_FAILED", "vkCreateInstance failed: %d", (int)r);
    }
#define VC_LOAD_I(n) \
    if (!(c->n = (PFN_##n)c->gipa(c->inst, #n))) return vc_fail(c, "MISSING_FUNCTION", "%s", #n);
    VC_INSTANCE_FUNCS(VC_LOAD_I)
    return 0;
}

/* The first physical device, a queue family with `need` (graphics+compute preferred), a device,
 * its queue and one command buffer. */
int vc_device(vc *c, VkQueueFlags need) {
    uint32_t n = 1;
    vc_step(c, "vkEnumeratePhysicalDevices");
    VkResult r = c->vkEnumeratePhysicalDevices(c->inst, &n, &c->phys);
    if ((r != VK_SUCCESS && r != VK_INCOMPLETE) || n == 0)
        return vc_fail(c, "NO_DEVICE", "no Vulkan physical device (%d)", (int)r);
    c->vkGetPhysicalDeviceProperties(c->phys, &c->props);
    c->vkGetPhysicalDeviceMemoryProperties(c->phys, &c->mem);
    vc_step(c, "device %s", c->props.deviceName);

    uint32_t nq = 0;
    c->vkGetPhysicalDeviceQueueFamilyProperties(c->phys, &nq, NULL);
    VkQueueFamilyProperties qf[16];
    if (nq > 16) nq = 16;
    c->vkGetPhysicalDeviceQueueFamilyProperties(c->phys, &nq, qf);
    int pick = -1;
    VkQueueFlags both = VK_QUEUE_GRAPHICS_BIT | VK_QUEUE_COMPUTE_BIT;
    for (uint32_t i = 0; i < nq && pick < 0; i++)
        if ((qf[i].queueFlags & both) == both) pick = (int)i;
    for (uint32_t i = 0; i < nq && pick < 0; i++)
        if ((qf[i].queueFlags & need) == need) pick = (int)i;
    if (pick < 0) return vc_fail(c, "NO_QUEUE", "no queue family with flags 0x%x", need);
    c->qfam = (uint32_t)pick;
    c->timestampBits = qf[pick].timestampValidBits;

    float prio = 1.0f;
    VkDeviceQueueCreateInfo qci = {VK_STRUCTURE_TYPE_DEVICE_QUEUE_CREATE_INFO, NULL, 0, c->qfam, 1, &prio};
    VkDeviceCreateInfo dci = {VK_STRUCTURE_TYPE_DEVICE_CREATE_INFO, NULL, 0, 1, &qci, 0, NULL, 0, NULL, NULL};
    vc_step(c, "vkCreateDevice");
    r = c->vkCreateDevice(c->phys, &dci, NULL, &c->dev);
    if (r != VK_SUCCESS) {
        c->dev = VK_NULL_HANDLE;
        return vc_fail(c, "CREATE_DEVICE_FAILED", "vkCreateDevice failed: %d", (int)r);
    }
#define VC_LOAD_D(n) \
    if (!(c->n = (PFN_##n)c->vkGetDeviceProcAddr(c->dev, #n))) return vc_fail(c, "MISSING_FUNCTION", "%s", #n);
    VC_DEVICE_FUNCS(VC_LOAD_D)
    c->vkGetDeviceQueue(c->dev, c->qfam, 0, &c->queue);

    VkCommandPoolCreateInfo pci = {VK_STRUCTURE_TYPE_COMMAND_POOL_CREATE_INFO, NULL,
                                   VK_COMMAND_POOL_CREATE_RESET_COMMAND_BUFFER_BIT, c->qfam};
    VC_CHECK(c, c->vkCreateCommandPool(c->dev, &pci, NULL, &c->pool), "vkCreateCommandPool");
    VkCommandBufferAllocateInfo ai = {VK_STRUCTURE_TYPE_COMMAND_BUFFER_ALLOCATE_INFO, NULL, c->pool,
                                      VK_COMMAND_BUFFER_LEVEL_PRIMARY, 1};
    VC_CHECK(c, c->vkAllocateCommandBuffers(c->dev, &ai, &c->cmd), "vkAllocateCommandBuffers");
    return 0;
}

/* A memory type allowed by `bits` with all of `want`, else any allowed type; -1 when none. */
int vc_mem_type(vc *c, uint32_t bits, VkMemoryPropertyFlags want) {
    for (uint32_t i = 0; i < c->mem.memoryTypeCount; i++)
        if ((bits & (1u << i)) && (c->mem.memoryTypes[i].propertyFlags & want) == want) return (int)i;
    if (want & VK_MEMORY_PROPERTY_HOST_VISIBLE_BIT) return -1;
    for (uint32_t i = 0; i < c->mem.memoryTypeCount; i++)
        if (bits & (1u << i)) return (int)i;
    return -1;
}

int vc_buffer(vc *c, VkDeviceSize size, VkBufferUsageFlags usage, VkMemoryPropertyFlags want,
              VkBuffer *buf, VkDeviceMemory *mem) {
    VkBufferCreateInfo bci = {VK_STRUCTURE_TYPE_BUFFER_CREATE_INFO, NULL, 0, size, usage,
                              VK_SHARING_MODE_EXCLUSIVE, 0, NULL};
    VC_CHECK(c, c->vkCreateBuffer(c->dev, &bci, NULL, buf), "vkCreateBuffer");
    VkMemoryRequirements req;
    c->vkGetBufferMemoryRequirements(c->dev, *buf, &req);
    int type = vc_mem_type(c, req.memoryTypeBits, want);
    if (type < 0) return vc_fail(c, "NO_MEMORY_TYPE", "no memory type for flags 0x%x", want);
    VkMemoryAllocateInfo mai = {VK_STRUCTURE_TYPE_MEMORY_ALLOCATE_INFO, NULL, req.size, (uint32_t)type};
    VC_CHECK(c, c->vkAllocateMemory(c->dev, &mai, NULL, mem), "vkAllocateMemory");
    VC_CHECK(c, c->vkBindBufferMemory(c->dev, *buf, *mem, 0), "vkBindBufferMemory");
    return 0;
}

int vc_begin(vc *c) {
    VC_CHECK(c, c->vkResetCommandBuffer(c->cmd, 0), "vkResetCommandBuffer");
    VkCommandBufferBeginInfo bi = {VK_STRUCTURE_TYPE_COMMAND_BUFFER_BEGIN_INFO, NULL,
                                   VK_COMMAND_BUFFER_USAGE_ONE_TIME_SUBMIT_BIT, NULL};
    VC_CHECK(c, c->vkBeginCommandBuffer(c->cmd, &bi), "vkBeginCommandBuffer");
    return 0;
}

/* Ends the command buffer, submits it and waits for the queue. */
int vc_submit(vc *c) {
    VC_CHECK(c, c->vkEndCommandBuffer(c->cmd), "vkEndCommandBuffer");
    VkSubmitInfo si = {VK_STRUCTURE_TYPE_SUBMIT_INFO, NULL, 0, NULL, NULL, 1, &c->cmd, 0, NULL};
    VC_CHECK(c, c->vkQueueSubmit(c->queue, 1, &si, VK_NULL_HANDLE), "vkQueueSubmit");
    VC_CHECK(c, c->vkQueueWaitIdle(c->queue), "vkQueueWaitIdle");
    return 0;
}

void vc_close(vc *c) {
    if (c->dev && c->vkDestroyDevice) {
        if (c->vkDeviceWaitIdle) c->vkDeviceWaitIdle(c->dev);
        if (c->pool && c->vkDestroyCommandPool) c->vkDestroyCommandPool(c->dev, c->pool, NULL);
        c->vkDestroyDevice(c->dev, NULL);
        c->dev = VK_NULL_HANDLE;
    }
    if (c->inst && c->vkDestroyInstance) {
        c->vkDestroyInstance(c->inst, NULL);
        c->inst = VK_NULL_HANDLE;
    }
}
