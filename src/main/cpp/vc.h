/* vulkan_collector: shared declarations (JSON text, Vulkan entry points, step log). */
#ifndef VC_H
#define VC_H

#define VK_NO_PROTOTYPES
#include <stddef.h>
#include <stdint.h>
#include <vulkan/vulkan.h>

/* A growing JSON text; `first` says no comma is due before the next value. */
typedef struct { char *s; size_t len, cap; int first; } jbuf;

void jb_init(jbuf *b);
void jb_raw(jbuf *b, const char *fmt, ...);
void jb_key(jbuf *b, const char *key);
void jb_str(jbuf *b, const char *v);
void jb_open(jbuf *b, const char *key, char bracket);   /* key may be NULL (array element) */
void jb_close(jbuf *b, char bracket);
void jb_kstr(jbuf *b, const char *key, const char *v);
void jb_kint(jbuf *b, const char *key, long long v);
void jb_kdbl(jbuf *b, const char *key, double v);
void jb_kbool(jbuf *b, const char *key, int v);

#define VC_INSTANCE_FUNCS(X) \
    X(vkDestroyInstance) X(vkEnumeratePhysicalDevices) X(vkGetPhysicalDeviceProperties) \
    X(vkGetPhysicalDeviceMemoryProperties) X(vkGetPhysicalDeviceQueueFamilyProperties) \
    X(vkEnumerateDeviceExtensionProperties) X(vkGetPhysicalDeviceFormatProperties) \
    X(vkCreateDevice) X(vkGetDeviceProcAddr)

#define VC_DEVICE_FUNCS(X) \
    X(vkDestroyDevice) X(vkGetDeviceQueue) X(vkDeviceWaitIdle) X(vkCreateBuffer) X(vkDestroyBuffer) \
    X(vkGetBufferMemoryRequirements) X(vkAllocateMemory) X(vkFreeMemory) X(vkBindBufferMemory) \
    X(vkMapMemory) X(vkUnmapMemory) X(vkCreateCommandPool) X(vkDestroyCommandPool) \
    X(vkAllocateCommandBuffers) X(vkBeginCommandBuffer) X(vkEndCommandBuffer) \
    X(vkResetCommandBuffer) X(vkCmdFillBuffer) X(vkCmdCopyBuffer) X(vkCmdPipelineBarrier) \
    X(vkCmdWriteTimestamp) X(vkCreateQueryPool) X(vkDestroyQueryPool) X(vkGetQueryPoolResults) \
    X(vkCmdResetQueryPool) X(vkQueueSubmit) X(vkQueueWaitIdle) X(vkCreateShaderModule) \
    X(vkDestroyShaderModule) X(vkCreateDescriptorSetLayout) X(vkDestroyDescriptorSetLayout) \
    X(vkCreatePipelineLayout) X(vkDestroyPipelineLayout) X(vkCreateComputePipelines) \
    X(vkCreateGraphicsPipelines) X(vkDestroyPipeline) X(vkCreateDescriptorPool) \
    X(vkDestroyDescriptorPool) X(vkAllocateDescriptorSets) X(vkUpdateDescriptorSets) \
    X(vkCmdBindPipeline) X(vkCmdBindDescriptorSets) X(vkCmdDispatch) X(vkCreateImage) \
    X(vkDestroyImage) X(vkGetImageMemoryRequirements) X(vkBindImageMemory) \
    X(vkCreateImageView) X(vkDestroyImageView) X(vkCreateRenderPass) X(vkDestroyRenderPass) \
    X(vkCreateFramebuffer) X(vkDestroyFramebuffer) X(vkCmdBeginRenderPass) \
    X(vkCmdEndRenderPass) X(vkCmdDraw) X(vkCmdCopyImageToBuffer)

#define VC_DECLARE(n) PFN_##n n;

/* One run: the library that gives vkGetInstanceProcAddr, the instance, one device and a queue. */
typedef struct {
    const char *log;                    /* step log path, or NULL */
    PFN_vkGetInstanceProcAddr gipa;
    char loader[512];
    uint32_t apiVersion;                /* what the instance asks for */
    VkInstance inst;
    VkPhysicalDevice phys;
    VkPhysicalDeviceProperties props;
    VkPhysicalDeviceMemoryProperties mem;
    VkDevice dev;
    VkQueue queue;
    uint32_t qfam;
    uint32_t timestampBits;
    VkCommandPool pool;
    VkCommandBuffer cmd;
    char errCode[64];
    char errMsg[512];
    VC_INSTANCE_FUNCS(VC_DECLARE)
    VC_DEVICE_FUNCS(VC_DECLARE)
} vc;

void vc_step(vc *c, const char *fmt, ...);
int vc_fail(vc *c, const char *code, const char *fmt, ...);
int vc_open(vc *c, const char *driverPath, const char *log);
int vc_instance(vc *c);
int vc_device(vc *c, VkQueueFlags need);
int vc_buffer(vc *c, VkDeviceSize size, VkBufferUsageFlags usage, VkMemoryPropertyFlags want,
              VkBuffer *buf, VkDeviceMemory *mem);
int vc_mem_type(vc *c, uint32_t bits, VkMemoryPropertyFlags want);
int vc_begin(vc *c);
int vc_submit(vc *c);
void vc_close(vc *c);
char *vc_error_json(vc *c);
void vc_version(char *out, size_t n, uint32_t v);

char *vc_collect(const char *driverPath, const char *log);
char *vc_benchmark(const char *driverPath, const char *log);
char *vc_render(const char *driverPath, const char *log);

#define VC_CHECK(c, call, name) do { VkResult r_ = (call); \
    if (r_ != VK_SUCCESS) return vc_fail((c), "VK_ERROR", "%s failed: %d", (name), (int)r_); } while (0)

#endif
