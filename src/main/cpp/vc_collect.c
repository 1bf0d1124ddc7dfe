/* vulkan_collector: collect — loader, instance extensions and every physical device as JSON. */
#include "vc.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct { uint32_t bit; const char *name; } flag_name;

static const flag_name heap_flags[] = {
    {VK_MEMORY_HEAP_DEVICE_LOCAL_BIT, "DEVICE_LOCAL"}, {VK_MEMORY_HEAP_MULTI_INSTANCE_BIT, "MULTI_INSTANCE"}, {0, NULL}};
static const flag_name mem_flags[] = {
    {VK_MEMORY_PROPERTY_DEVICE_LOCAL_BIT, "DEVICE_LOCAL"}, {VK_MEMORY_PROPERTY_HOST_VISIBLE_BIT, "HOST_VISIBLE"},
    {VK_MEMORY_PROPERTY_HOST_COHERENT_BIT, "HOST_COHERENT"}, {VK_MEMORY_PROPERTY_HOST_CACHED_BIT, "HOST_CACHED"},
    {VK_MEMORY_PROPERTY_LAZILY_ALLOCATED_BIT, "LAZILY_ALLOCATED"}, {VK_MEMORY_PROPERTY_PROTECTED_BIT, "PROTECTED"},
    {0, NULL}};
static const flag_name queue_flags[] = {
    {VK_QUEUE_GRAPHICS_BIT, "GRAPHICS"}, {VK_QUEUE_COMPUTE_BIT, "COMPUTE"}, {VK_QUEUE_TRANSFER_BIT, "TRANSFER"},
    {VK_QUEUE_SPARSE_BINDING_BIT, "SPARSE_BINDING"}, {VK_QUEUE_PROTECTED_BIT, "PROTECTED"}, {0, NULL}};

static const struct { VkFormat format; const char *name; } formats[] = {
    {VK_FORMAT_R8G8B8A8_UNORM, "R8G8B8A8_UNORM"},
    {VK_FORMAT_B8G8R8A8_UNORM, "B8G8R8A8_UNORM"},
    {VK_FORMAT_R16G16B16A16_SFLOAT, "R16G16B16A16_SFLOAT"},
    {VK_FORMAT_R32G32B32A32_SFLOAT, "R32G32B32A32_SFLOAT"},
    {VK_FORMAT_D24_UNORM_S8_UINT, "D24_UNORM_S8_UINT"},
    {VK_FORMAT_D32_SFLOAT, "D32_SFLOAT"},
    {VK_FORMAT_BC1_RGBA_UNORM_BLOCK, "BC1_RGBA_UNORM_BLOCK"},
    {VK_FORMAT_ETC2_R8G8B8A8_UNORM_BLOCK, "ETC2_R8G8B8A8_UNORM_BLOCK"},
    {VK_FORMAT_ASTC_4x4_UNORM_BLOCK, "ASTC_4x4_UNORM_BLOCK"},
};

/* "A|B|C" for the named bits of `flags`, "NONE" when none is set. */
static const char *flags_text(char *out, size_t n, uint32_t flags, const flag_name *names) {
    out[0] = 0;
    for (const flag_name *f = names; f->name; f++) {
        if (!(flags & f->bit)) continue;
        size_t len = strlen(out);
        snprintf(out + len, n - len, "%s%s", len ? "|" : "", f->name);
    }
    return out[0] ? out : "NONE";
}

static const char *device_type(VkPhysicalDeviceType t) {
    switch (t) {
    case VK_PHYSICAL_DEVICE_TYPE_INTEGRATED_GPU: return "INTEGRATED_GPU";
    case VK_PHYSICAL_DEVICE_TYPE_DISCRETE_GPU: return "DISCRETE_GPU";
    case VK_PHYSICAL_DEVICE_TYPE_VIRTUAL_GPU: return "VIRTUAL_GPU";
    case VK_PHYSICAL_DEVICE_TYPE_CPU: return "CPU";
    default: return "OTHER";
    }
}

/* NVIDIA packs its driver version 10.8.8.6; the others use the Vulkan version layout. */
static void driver_version(char *out, size_t n, uint32_t vendor, uint32_t v) {
    if (vendor == 0x10DE)
        snprintf(out, n, "%u.%u.%u.%u", v >> 22, (v >> 14) & 0xff, (v >> 6) & 0xff, v & 0x3f);
    else
        snprintf(out, n, "%u.%u.%u", v >> 22, (v >> 12) & 0x3ff, v & 0xfff);
}

static void extensions_json(jbuf *b, const char *key, const VkExtensionProperties *e, uint32_t n) {
    jb_open(b, key, '[');
    for (uint32_t i = 0; i < n; i++) {
        jb_open(b, NULL, '{');
        jb_kstr(b, "name", e[i].extensionName);
        jb_kint(b, "specVersion", e[i].specVersion);
        jb_close(b, '}');
    }
    jb_close(b, ']');
}

static void device_json(vc *c, jbuf *b, VkPhysicalDevice pd) {
    char text[256];
    VkPhysicalDeviceProperties p;
    c->vkGetPhysicalDeviceProperties(pd, &p);
    vc_step(c, "device %s", p.deviceName);
    jb_open(b, NULL, '{');
    jb_kstr(b, "deviceName", p.deviceName);
    jb_kstr(b, "deviceType", device_type(p.deviceType));
    vc_version(text, sizeof text, p.apiVersion);
    jb_kstr(b, "apiVersion", text);
    driver_version(text, sizeof text, p.vendorID, p.driverVersion);
    jb_kstr(b, "driverVersion", text);
    jb_kint(b, "vendorId", p.vendorID);
    jb_kint(b, "deviceId", p.deviceID);

    const VkPhysicalDeviceLimits *l = &p.limits;
    jb_open(b, "limits", '{');
    jb_kint(b, "maxImageDimension2D", l->maxImageDimension2D);
    jb_kint(b, "maxMemoryAllocationCount", l->maxMemoryAllocationCount);
    jb_kint(b, "maxStorageBufferRange", l->maxStorageBufferRange);
    jb_kint(b, "maxPushConstantsSize", l->maxPushConstantsSize);
    jb_kint(b, "maxBoundDescriptorSets", l->maxBoundDescriptorSets);
    jb_kint(b, "maxComputeSharedMemorySize", l->maxComputeSharedMemorySize);
    jb_kint(b, "maxComputeWorkGroupInvocations", l->maxComputeWorkGroupInvocations);
    jb_kint(b, "maxViewports", l->maxViewports);
    jb_kint(b, "maxSamplerAnisotropy", (long long)l->maxSamplerAnisotropy);
    jb_kdbl(b, "timestampPeriod", l->timestampPeriod);
    jb_close(b, '}');

    VkPhysicalDeviceMemoryProperties m;
    c->vkGetPhysicalDeviceMemoryProperties(pd, &m);
    jb_open(b, "memoryHeaps", '[');
    for (uint32_t i = 0; i < m.memoryHeapCount; i++) {
        jb_open(b, NULL, '{');
        jb_kint(b, "size", (long long)m.memoryHeaps[i].size);
        jb_kstr(b, "flags", flags_text(text, sizeof text, m.memoryHeaps[i].flags, heap_flags));
        jb_close(b, '}');
    }
    jb_close(b, ']');
    jb_open(b, "memoryTypes", '[');
    for (uint32_t i = 0; i < m.memoryTypeCount; i++) {
        jb_open(b, NULL, '{');
        jb_kstr(b, "propertyFlags", flags_text(text, sizeof text, m.memoryTypes[i].propertyFlags, mem_flags));
        jb_kint(b, "heapIndex", m.memoryTypes[i].heapIndex);
        jb_close(b, '}');
    }
    jb_close(b, ']');

    uint32_t nq = 0;
    c->vkGetPhysicalDeviceQueueFamilyProperties(pd, &nq, NULL);
    VkQueueFamilyProperties *q = calloc(nq ? nq : 1, sizeof *q);
    c->vkGetPhysicalDeviceQueueFamilyProperties(pd, &nq, q);
    jb_open(b, "queueFamilies", '[');
    for (uint32_t i = 0; i < nq; i++) {
        jb_open(b, NULL, '{');
        jb_kstr(b, "queueFlags", flags_text(text, sizeof text, q[i].queueFlags, queue_flags));
        jb_kint(b, "queueCount", q[i].queueCount);
        jb_kint(b, "timestampValidBits", q[i].timestampValidBits);
        VkExtent3D g = q[i].minImageTransferGranularity;
        jb_key(b, "minImageTransferGranularity");
        jb_raw(b, "[%u,%u,%u]", g.width, g.height, g.depth);
        b->first = 0;
        jb_close(b, '}');
    }
    jb_close(b, ']');
    free(q);

    vc_step(c, "vkEnumerateDeviceExtensionProperties");
    uint32_t ne = 0;
    c->vkEnumerateDeviceExtensionProperties(pd, NULL, &ne, NULL);
    VkExtensionProperties *e = calloc(ne ? ne : 1, sizeof *e);
    if (c->vkEnumerateDeviceExtensionProperties(pd, NULL, &ne, e) < 0) ne = 0;
    extensions_json(b, "extensions", e, ne);
    free(e);

    jb_open(b, "formats", '[');
    for (size_t i = 0; i < sizeof formats / sizeof formats[0]; i++) {
        VkFormatProperties fp;
        c->vkGetPhysicalDeviceFormatProperties(pd, formats[i].format, &fp);
        jb_open(b, NULL, '{');
        jb_kstr(b, "format", formats[i].name);
        jb_kint(b, "linearTilingFeatures", fp.linearTilingFeatures);
        jb_kint(b, "optimalTilingFeatures", fp.optimalTilingFeatures);
        jb_kint(b, "bufferFeatures", fp.bufferFeatures);
        jb_close(b, '}');
    }
    jb_close(b, ']');
    jb_close(b, '}');
}

char *vc_collect(const char *driverPath, const char *log) {
    vc c;
    if (vc_open(&c, driverPath, log) != 0) return vc_error_json(&c);

    vc_step(&c, "vkEnumerateInstanceExtensionProperties");
    PFN_vkEnumerateInstanceExtensionProperties iep =
        (PFN_vkEnumerateInstanceExtensionProperties)c.gipa(NULL, "vkEnumerateInstanceExtensionProperties");
    uint32_t nie = 0;
    if (iep) iep(NULL, &nie, NULL);
    VkExtensionProperties *ie = calloc(nie ? nie : 1, sizeof *ie);
    if (iep && iep(NULL, &nie, ie) < 0) nie = 0;

    if (vc_instance(&c) != 0) {
        free(ie);
        return vc_error_json(&c);
    }
    vc_step(&c, "vkEnumeratePhysicalDevices");
    uint32_t nd = 0;
    c.vkEnumeratePhysicalDevices(c.inst, &nd, NULL);
    VkPhysicalDevice *pds = calloc(nd ? nd : 1, sizeof *pds);
    if (c.vkEnumeratePhysicalDevices(c.inst, &nd, pds) < 0) nd = 0;

    jbuf b;
    jb_init(&b);
    jb_open(&b, NULL, '{');
    jb_kbool(&b, "success", 1);
    jb_kstr(&b, "loader", c.loader);
    jb_kint(&b, "instanceExtCount", nie);
    extensions_json(&b, "instanceExtensions", ie, nie);
    jb_kint(&b, "deviceCount", nd);
    jb_open(&b, "devices", '[');
    for (uint32_t i = 0; i < nd; i++) device_json(&c, &b, pds[i]);
    jb_close(&b, ']');
    jb_close(&b, '}');
    free(pds);
    free(ie);
    vc_step(&c, "collect done");
    vc_close(&c);
    return b.s;
}
