/* vulkan_collector: benchmark — fill/copy bandwidth, compute FLOPS on the device, CPU loops. */
#define _GNU_SOURCE
#include "vc.h"
#include "vc_spirv.h"

#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define BUFFER_MB 16
#define BW_ITERATIONS 8
#define COMPUTE_GROUPS 256          /* of 64 invocations */
#define COMPUTE_FLOPS_PER_ITEM (256.0 * 8 * 4 * 2) /* loop * statements * vec4 * (mul+add) */
#define CPU_SECONDS 0.25

static double now_s(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return (double)t.tv_sec + (double)t.tv_nsec * 1e-9;
}

/* ---- device timing: timestamps when the queue has them, else wall clock around the submit ---- */

typedef struct { VkQueryPool qp; double t0; } timer;

static void timer_start(vc *c, timer *t) {
    if (t->qp) {
        c->vkCmdResetQueryPool(c->cmd, t->qp, 0, 2);
        c->vkCmdWriteTimestamp(c->cmd, VK_PIPELINE_STAGE_TOP_OF_PIPE_BIT, t->qp, 0);
    }
}

/* Ends the recording, submits and returns the seconds the work took (negative on failure). */
static double timer_submit(vc *c, timer *t) {
    if (t->qp) c->vkCmdWriteTimestamp(c->cmd, VK_PIPELINE_STAGE_BOTTOM_OF_PIPE_BIT, t->qp, 1);
    t->t0 = now_s();
    if (vc_submit(c) != 0) return -1;
    double wall = now_s() - t->t0;
    if (t->qp) {
        uint64_t ts[2];
        if (c->vkGetQueryPoolResults(c->dev, t->qp, 0, 2, sizeof ts, ts, sizeof ts[0],
                                     VK_QUERY_RESULT_64_BIT | VK_QUERY_RESULT_WAIT_BIT) == VK_SUCCESS) {
            uint64_t mask = c->timestampBits >= 64 ? ~0ull : ((1ull << c->timestampBits) - 1);
            double s = (double)((ts[1] - ts[0]) & mask) * c->props.limits.timestampPeriod * 1e-9;
            if (s > 0 && s <= wall * 1.5) return s;
        }
    }
    return wall;
}

static void transfer_barrier(vc *c) {
    VkMemoryBarrier mb = {VK_STRUCTURE_TYPE_MEMORY_BARRIER, NULL, VK_ACCESS_TRANSFER_WRITE_BIT,
                          VK_ACCESS_TRANSFER_READ_BIT | VK_ACCESS_TRANSFER_WRITE_BIT};
    c->vkCmdPipelineBarrier(c->cmd, VK_PIPELINE_STAGE_TRANSFER_BIT, VK_PIPELINE_STAGE_TRANSFER_BIT, 0, 1, &mb,
                            0, NULL, 0, NULL);
}

/* GB/s of vkCmdFillBuffer and vkCmdCopyBuffer over BUFFER_MB, BW_ITERATIONS times each. */
static int bandwidth(vc *c, timer *t, double *fill, double *copy) {
    VkDeviceSize size = (VkDeviceSize)BUFFER_MB << 20;
    VkBuffer src = VK_NULL_HANDLE, dst = VK_NULL_HANDLE;
    VkDeviceMemory ms = VK_NULL_HANDLE, md = VK_NULL_HANDLE;
    VkBufferUsageFlags use = VK_BUFFER_USAGE_TRANSFER_SRC_BIT | VK_BUFFER_USAGE_TRANSFER_DST_BIT;
    int rc = -1;
    double s;
    vc_step(c, "bandwidth buffers");
    if (vc_buffer(c, size, use, VK_MEMORY_PROPERTY_DEVICE_LOCAL_BIT, &src, &ms) != 0 ||
        vc_buffer(c, size, use, VK_MEMORY_PROPERTY_DEVICE_LOCAL_BIT, &dst, &md) != 0)
        goto done;
    /* warm-up: touch both buffers once */
    if (vc_begin(c) != 0) goto done;
    c->vkCmdFillBuffer(c->cmd, src, 0, VK_WHOLE_SIZE, 1);
    transfer_barrier(c);
    VkBufferCopy region = {0, 0, size};
    c->vkCmdCopyBuffer(c->cmd, src, dst, 1, &region);
    if (vc_submit(c) != 0) goto done;

    vc_step(c, "vkCmdFillBuffer x%d", BW_ITERATIONS);
    if (vc_begin(c) != 0) goto done;
    timer_start(c, t);
    for (int i = 0; i < BW_ITERATIONS; i++) {
        c->vkCmdFillBuffer(c->cmd, dst, 0, VK_WHOLE_SIZE, (uint32_t)i);
        transfer_barrier(c);
    }
    if ((s = timer_submit(c, t)) < 0) goto done;
    *fill = (double)size * BW_ITERATIONS / s / 1e9;

    vc_step(c, "vkCmdCopyBuffer x%d", BW_ITERATIONS);
    if (vc_begin(c) != 0) goto done;
    timer_start(c, t);
    for (int i = 0; i < BW_ITERATIONS; i++) {
        c->vkCmdCopyBuffer(c->cmd, src, dst, 1, &region);
        transfer_barrier(c);
    }
    if ((s = timer_submit(c, t)) < 0) goto done;
    *copy = (double)size * BW_ITERATIONS / s / 1e9;
    rc = 0;
done:
    if (src) c->vkDestroyBuffer(c->dev, src, NULL);
    if (dst) c->vkDestroyBuffer(c->dev, dst, NULL);
    if (ms) c->vkFreeMemory(c->dev, ms, NULL);
    if (md) c->vkFreeMemory(c->dev, md, NULL);
    return rc;
}

/* GFLOPS of the FMA compute shader (vc_spirv.h): one warm-up dispatch, then one timed. */
static int compute(vc *c, timer *t, double *gflops) {
    VkBuffer buf = VK_NULL_HANDLE;
    VkDeviceMemory mem = VK_NULL_HANDLE;
    VkShaderModule sm = VK_NULL_HANDLE;
    VkDescriptorSetLayout dsl = VK_NULL_HANDLE;
    VkPipelineLayout pl = VK_NULL_HANDLE;
    VkPipeline pipe = VK_NULL_HANDLE;
    VkDescriptorPool dp = VK_NULL_HANDLE;
    VkDescriptorSet ds;
    int rc = -1;
    double s;
    VkResult r;
    VkDeviceSize size = (VkDeviceSize)COMPUTE_GROUPS * 64 * 16;

    vc_step(c, "compute pipeline");
    if (vc_buffer(c, size, VK_BUFFER_USAGE_STORAGE_BUFFER_BIT, VK_MEMORY_PROPERTY_DEVICE_LOCAL_BIT, &buf, &mem) != 0)
        goto done;
    VkShaderModuleCreateInfo smi = {VK_STRUCTURE_TYPE_SHADER_MODULE_CREATE_INFO, NULL, 0, sizeof spv_fma, spv_fma};
    if ((r = c->vkCreateShaderModule(c->dev, &smi, NULL, &sm)) != VK_SUCCESS) {
        vc_fail(c, "VK_ERROR", "vkCreateShaderModule failed: %d", (int)r);
        goto done;
    }
    VkDescriptorSetLayoutBinding bind = {0, VK_DESCRIPTOR_TYPE_STORAGE_BUFFER, 1, VK_SHADER_STAGE_COMPUTE_BIT, NULL};
    VkDescriptorSetLayoutCreateInfo dli = {VK_STRUCTURE_TYPE_DESCRIPTOR_SET_LAYOUT_CREATE_INFO, NULL, 0, 1, &bind};
    VkPipelineLayoutCreateInfo pli = {VK_STRUCTURE_TYPE_PIPELINE_LAYOUT_CREATE_INFO, NULL, 0, 1, &dsl, 0, NULL};
    if (c->vkCreateDescriptorSetLayout(c->dev, &dli, NULL, &dsl) != VK_SUCCESS ||
        c->vkCreatePipelineLayout(c->dev, &pli, NULL, &pl) != VK_SUCCESS) {
        vc_fail(c, "VK_ERROR", "pipeline layout failed");
        goto done;
    }
    VkComputePipelineCreateInfo cpi = {VK_STRUCTURE_TYPE_COMPUTE_PIPELINE_CREATE_INFO, NULL, 0,
        {VK_STRUCTURE_TYPE_PIPELINE_SHADER_STAGE_CREATE_INFO, NULL, 0, VK_SHADER_STAGE_COMPUTE_BIT, sm, "main", NULL},
        pl, VK_NULL_HANDLE, 0};
    if ((r = c->vkCreateComputePipelines(c->dev, VK_NULL_HANDLE, 1, &cpi, NULL, &pipe)) != VK_SUCCESS) {
        vc_fail(c, "VK_ERROR", "vkCreateComputePipelines failed: %d", (int)r);
        goto done;
    }
    VkDescriptorPoolSize ps = {VK_DESCRIPTOR_TYPE_STORAGE_BUFFER, 1};
    VkDescriptorPoolCreateInfo dpi = {VK_STRUCTURE_TYPE_DESCRIPTOR_POOL_CREATE_INFO, NULL, 0, 1, 1, &ps};
    VkDescriptorSetAllocateInfo dsa = {VK_STRUCTURE_TYPE_DESCRIPTOR_SET_ALLOCATE_INFO, NULL, VK_NULL_HANDLE, 1, &dsl};
    if (c->vkCreateDescriptorPool(c->dev, &dpi, NULL, &dp) != VK_SUCCESS ||
        (dsa.descriptorPool = dp, c->vkAllocateDescriptorSets(c->dev, &dsa, &ds)) != VK_SUCCESS) {
        vc_fail(c, "VK_ERROR", "descriptor set failed");
        goto done;
    }
    VkDescriptorBufferInfo dbi = {buf, 0, VK_WHOLE_SIZE};
    VkWriteDescriptorSet w = {VK_STRUCTURE_TYPE_WRITE_DESCRIPTOR_SET, NULL, ds, 0, 0, 1,
                              VK_DESCRIPTOR_TYPE_STORAGE_BUFFER, NULL, &dbi, NULL};
    c->vkUpdateDescriptorSets(c->dev, 1, &w, 0, NULL);

    for (int pass = 0; pass < 2; pass++) {
        vc_step(c, pass ? "vkCmdDispatch timed" : "vkCmdDispatch warm-up");
        if (vc_begin(c) != 0) goto done;
        c->vkCmdBindPipeline(c->cmd, VK_PIPELINE_BIND_POINT_COMPUTE, pipe);
        c->vkCmdBindDescriptorSets(c->cmd, VK_PIPELINE_BIND_POINT_COMPUTE, pl, 0, 1, &ds, 0, NULL);
        if (pass) timer_start(c, t);
        c->vkCmdDispatch(c->cmd, COMPUTE_GROUPS, 1, 1);
        if ((s = pass ? timer_submit(c, t) : (vc_submit(c) == 0 ? 1 : -1)) < 0) goto done;
    }
    *gflops = (double)COMPUTE_GROUPS * 64 * COMPUTE_FLOPS_PER_ITEM / s / 1e9;
    rc = 0;
done:
    if (dp) c->vkDestroyDescriptorPool(c->dev, dp, NULL);
    if (pipe) c->vkDestroyPipeline(c->dev, pipe, NULL);
    if (pl) c->vkDestroyPipelineLayout(c->dev, pl, NULL);
    if (dsl) c->vkDestroyDescriptorSetLayout(c->dev, dsl, NULL);
    if (sm) c->vkDestroyShaderModule(c->dev, sm, NULL);
    if (buf) c->vkDestroyBuffer(c->dev, buf, NULL);
    if (mem) c->vkFreeMemory(c->dev, mem, NULL);
    return rc;
}

/* ---- CPU: one thread per core, each looping for CPU_SECONDS ---- */

typedef struct { int fp; double ops, seconds; volatile double sink; pthread_t th; } cpu_job;

static void *cpu_worker(void *arg) {
    cpu_job *j = arg;
    double start = now_s(), end = start + CPU_SECONDS, ops = 0;
    if (!j->fp) {
        uint32_t x = (uint32_t)(uintptr_t)arg, y = 0x9e3779b9u;
        do {
            for (int i = 0; i < (1 << 20); i++) { x = x * 1664525u + 1013904223u; y ^= x >> 7; y += x; }
            ops += 5.0 * (1 << 20); /* mul, add, shift, xor, add */
        } while (now_s() < end);
        j->sink = x ^ y;
    } else {
        float a[8];
        for (int l = 0; l < 8; l++) a[l] = 1.0f + (float)l;
        do {
            for (int i = 0; i < (1 << 18); i++)
                for (int l = 0; l < 8; l++) a[l] = a[l] * 0.999999f + 1e-6f;
            ops += 16.0 * (1 << 18);
        } while (now_s() < end);
        j->sink = a[0] + a[1] + a[2] + a[3] + a[4] + a[5] + a[6] + a[7];
    }
    j->ops = ops;
    j->seconds = now_s() - start;
    return NULL;
}

/* Millions of operations per second summed over `threads` threads. */
static double cpu_rate(int fp, int threads) {
    cpu_job jobs[64];
    double total = 0;
    for (int i = 0; i < threads; i++) {
        memset(&jobs[i], 0, sizeof jobs[i]);
        jobs[i].fp = fp;
        if (pthread_create(&jobs[i].th, NULL, cpu_worker, &jobs[i]) != 0) jobs[i].th = 0;
    }
    for (int i = 0; i < threads; i++) {
        if (!jobs[i].th) continue;
        pthread_join(jobs[i].th, NULL);
        if (jobs[i].seconds > 0) total += jobs[i].ops / jobs[i].seconds / 1e6;
    }
    return total;
}

char *vc_benchmark(const char *driverPath, const char *log) {
    vc c;
    if (vc_open(&c, driverPath, log) != 0 || vc_instance(&c) != 0 || vc_device(&c, VK_QUEUE_COMPUTE_BIT) != 0)
        return vc_error_json(&c);

    timer t = {VK_NULL_HANDLE, 0};
    if (c.timestampBits > 0 && c.props.limits.timestampPeriod > 0) {
        VkQueryPoolCreateInfo qi = {VK_STRUCTURE_TYPE_QUERY_POOL_CREATE_INFO, NULL, 0, VK_QUERY_TYPE_TIMESTAMP, 2, 0};
        if (c.vkCreateQueryPool(c.dev, &qi, NULL, &t.qp) != VK_SUCCESS) t.qp = VK_NULL_HANDLE;
    }
    double fill = 0, copy = 0, gflops = 0;
    if (bandwidth(&c, &t, &fill, &copy) != 0) {
        if (t.qp) c.vkDestroyQueryPool(c.dev, t.qp, NULL);
        return vc_error_json(&c);
    }
    char computeError[512] = "";
    if (compute(&c, &t, &gflops) != 0) {
        snprintf(computeError, sizeof computeError, "%s", c.errMsg);
        gflops = 0;
    }
    double period = t.qp ? c.props.limits.timestampPeriod : 0;
    if (t.qp) c.vkDestroyQueryPool(c.dev, t.qp, NULL);

    long cores = sysconf(_SC_NPROCESSORS_ONLN);
    int threads = cores < 1 ? 1 : cores > 64 ? 64 : (int)cores;
    vc_step(&c, "cpu loops on %d threads", threads);
    double mips = cpu_rate(0, threads), mflops = cpu_rate(1, threads);

    /* One number to compare runs: each part weighted to a similar size on a phone. */
    int total = (int)(fill * 100 + copy * 100 + gflops * 10 + mips / 100 + mflops / 100);

    jbuf b;
    jb_init(&b);
    jb_open(&b, NULL, '{');
    jb_kbool(&b, "success", 1);
    jb_kstr(&b, "deviceName", c.props.deviceName);
    jb_kdbl(&b, "fillBandwidthGBs", fill);
    jb_kdbl(&b, "copyBandwidthGBs", copy);
    jb_kdbl(&b, "computeGFLOPS", gflops);
    jb_kstr(&b, "computeError", computeError);
    jb_kdbl(&b, "cpuIntMIPS", mips);
    jb_kdbl(&b, "cpuFloatMFLOPS", mflops);
    jb_kint(&b, "cpuThreads", threads);
    jb_kint(&b, "totalScore", total);
    jb_kint(&b, "bufferSizeMB", BUFFER_MB);
    jb_kint(&b, "fillIterations", BW_ITERATIONS);
    jb_kint(&b, "copyIterations", BW_ITERATIONS);
    jb_kdbl(&b, "timestampPeriodNs", period);
    jb_close(&b, '}');
    vc_step(&c, "benchmark done");
    vc_close(&c);
    return b.s;
}
