/* vulkan_collector: render — an offscreen render pass (blue clear + red triangle), read back. */
#include "vc.h"
#include "vc_spirv.h"

#include <stdio.h>
#include <string.h>

#define SIZE 64

/* The triangle pipeline; 0 when it could not be made (the clear alone is still rendered). */
static VkPipeline triangle_pipeline(vc *c, VkRenderPass rp, VkPipelineLayout pl, VkShaderModule sm[2]) {
    VkShaderModuleCreateInfo vi = {VK_STRUCTURE_TYPE_SHADER_MODULE_CREATE_INFO, NULL, 0, sizeof spv_tri_vert, spv_tri_vert};
    VkShaderModuleCreateInfo fi = {VK_STRUCTURE_TYPE_SHADER_MODULE_CREATE_INFO, NULL, 0, sizeof spv_tri_frag, spv_tri_frag};
    if (c->vkCreateShaderModule(c->dev, &vi, NULL, &sm[0]) != VK_SUCCESS ||
        c->vkCreateShaderModule(c->dev, &fi, NULL, &sm[1]) != VK_SUCCESS)
        return VK_NULL_HANDLE;
    VkPipelineShaderStageCreateInfo st[2] = {
        {VK_STRUCTURE_TYPE_PIPELINE_SHADER_STAGE_CREATE_INFO, NULL, 0, VK_SHADER_STAGE_VERTEX_BIT, sm[0], "main", NULL},
        {VK_STRUCTURE_TYPE_PIPELINE_SHADER_STAGE_CREATE_INFO, NULL, 0, VK_SHADER_STAGE_FRAGMENT_BIT, sm[1], "main", NULL}};
    VkPipelineVertexInputStateCreateInfo vin = {VK_STRUCTURE_TYPE_PIPELINE_VERTEX_INPUT_STATE_CREATE_INFO};
    VkPipelineInputAssemblyStateCreateInfo ia = {VK_STRUCTURE_TYPE_PIPELINE_INPUT_ASSEMBLY_STATE_CREATE_INFO, NULL, 0,
                                                 VK_PRIMITIVE_TOPOLOGY_TRIANGLE_LIST, VK_FALSE};
    VkViewport vp = {0, 0, SIZE, SIZE, 0, 1};
    VkRect2D sc = {{0, 0}, {SIZE, SIZE}};
    VkPipelineViewportStateCreateInfo vs = {VK_STRUCTURE_TYPE_PIPELINE_VIEWPORT_STATE_CREATE_INFO, NULL, 0, 1, &vp, 1, &sc};
    VkPipelineRasterizationStateCreateInfo rs = {VK_STRUCTURE_TYPE_PIPELINE_RASTERIZATION_STATE_CREATE_INFO};
    rs.polygonMode = VK_POLYGON_MODE_FILL;
    rs.cullMode = VK_CULL_MODE_NONE;
    rs.lineWidth = 1.0f;
    VkPipelineMultisampleStateCreateInfo ms = {VK_STRUCTURE_TYPE_PIPELINE_MULTISAMPLE_STATE_CREATE_INFO};
    ms.rasterizationSamples = VK_SAMPLE_COUNT_1_BIT;
    VkPipelineColorBlendAttachmentState ba = {0};
    ba.colorWriteMask = 0xf;
    VkPipelineColorBlendStateCreateInfo cb = {VK_STRUCTURE_TYPE_PIPELINE_COLOR_BLEND_STATE_CREATE_INFO};
    cb.attachmentCount = 1;
    cb.pAttachments = &ba;
    VkGraphicsPipelineCreateInfo gi = {VK_STRUCTURE_TYPE_GRAPHICS_PIPELINE_CREATE_INFO};
    gi.stageCount = 2;
    gi.pStages = st;
    gi.pVertexInputState = &vin;
    gi.pInputAssemblyState = &ia;
    gi.pViewportState = &vs;
    gi.pRasterizationState = &rs;
    gi.pMultisampleState = &ms;
    gi.pColorBlendState = &cb;
    gi.layout = pl;
    gi.renderPass = rp;
    VkPipeline p = VK_NULL_HANDLE;
    if (c->vkCreateGraphicsPipelines(c->dev, VK_NULL_HANDLE, 1, &gi, NULL, &p) != VK_SUCCESS) return VK_NULL_HANDLE;
    return p;
}

static void pixel_text(char *out, size_t n, const uint8_t *px) {
    snprintf(out, n, "#%02X%02X%02X%02X", px[0], px[1], px[2], px[3]);
}

char *vc_render(const char *driverPath, const char *log) {
    vc c;
    if (vc_open(&c, driverPath, log) != 0 || vc_instance(&c) != 0 || vc_device(&c, VK_QUEUE_GRAPHICS_BIT) != 0)
        return vc_error_json(&c);

    VkImage img = VK_NULL_HANDLE;
    VkDeviceMemory imem = VK_NULL_HANDLE, bmem = VK_NULL_HANDLE;
    VkImageView view = VK_NULL_HANDLE;
    VkRenderPass rp = VK_NULL_HANDLE;
    VkFramebuffer fb = VK_NULL_HANDLE;
    VkPipelineLayout pl = VK_NULL_HANDLE;
    VkPipeline pipe = VK_NULL_HANDLE;
    VkShaderModule sm[2] = {VK_NULL_HANDLE, VK_NULL_HANDLE};
    VkBuffer buf = VK_NULL_HANDLE;
    char *out = NULL;
    VkResult r;

    vc_step(&c, "render image");
    VkImageCreateInfo ii = {VK_STRUCTURE_TYPE_IMAGE_CREATE_INFO, NULL, 0, VK_IMAGE_TYPE_2D, VK_FORMAT_R8G8B8A8_UNORM,
                            {SIZE, SIZE, 1}, 1, 1, VK_SAMPLE_COUNT_1_BIT, VK_IMAGE_TILING_OPTIMAL,
                            VK_IMAGE_USAGE_COLOR_ATTACHMENT_BIT | VK_IMAGE_USAGE_TRANSFER_SRC_BIT,
                            VK_SHARING_MODE_EXCLUSIVE, 0, NULL, VK_IMAGE_LAYOUT_UNDEFINED};
    if ((r = c.vkCreateImage(c.dev, &ii, NULL, &img)) != VK_SUCCESS) {
        vc_fail(&c, "VK_ERROR", "vkCreateImage failed: %d", (int)r);
        goto done;
    }
    VkMemoryRequirements req;
    c.vkGetImageMemoryRequirements(c.dev, img, &req);
    int type = vc_mem_type(&c, req.memoryTypeBits, VK_MEMORY_PROPERTY_DEVICE_LOCAL_BIT);
    VkMemoryAllocateInfo mai = {VK_STRUCTURE_TYPE_MEMORY_ALLOCATE_INFO, NULL, req.size, (uint32_t)type};
    if (type < 0 || c.vkAllocateMemory(c.dev, &mai, NULL, &imem) != VK_SUCCESS ||
        c.vkBindImageMemory(c.dev, img, imem, 0) != VK_SUCCESS) {
        vc_fail(&c, "VK_ERROR", "image memory failed");
        goto done;
    }
    VkImageViewCreateInfo vi = {VK_STRUCTURE_TYPE_IMAGE_VIEW_CREATE_INFO, NULL, 0, img, VK_IMAGE_VIEW_TYPE_2D,
                                VK_FORMAT_R8G8B8A8_UNORM, {0}, {VK_IMAGE_ASPECT_COLOR_BIT, 0, 1, 0, 1}};
    VkAttachmentDescription ad = {0, VK_FORMAT_R8G8B8A8_UNORM, VK_SAMPLE_COUNT_1_BIT, VK_ATTACHMENT_LOAD_OP_CLEAR,
                                  VK_ATTACHMENT_STORE_OP_STORE, VK_ATTACHMENT_LOAD_OP_DONT_CARE,
                                  VK_ATTACHMENT_STORE_OP_DONT_CARE, VK_IMAGE_LAYOUT_UNDEFINED,
                                  VK_IMAGE_LAYOUT_TRANSFER_SRC_OPTIMAL};
    VkAttachmentReference ar = {0, VK_IMAGE_LAYOUT_COLOR_ATTACHMENT_OPTIMAL};
    VkSubpassDescription sd = {0, VK_PIPELINE_BIND_POINT_GRAPHICS, 0, NULL, 1, &ar, NULL, NULL, 0, NULL};
    VkSubpassDependency dep = {0, VK_SUBPASS_EXTERNAL, VK_PIPELINE_STAGE_COLOR_ATTACHMENT_OUTPUT_BIT,
                               VK_PIPELINE_STAGE_TRANSFER_BIT, VK_ACCESS_COLOR_ATTACHMENT_WRITE_BIT,
                               VK_ACCESS_TRANSFER_READ_BIT, 0};
    VkRenderPassCreateInfo rpi = {VK_STRUCTURE_TYPE_RENDER_PASS_CREATE_INFO, NULL, 0, 1, &ad, 1, &sd, 1, &dep};
    VkPipelineLayoutCreateInfo pli = {VK_STRUCTURE_TYPE_PIPELINE_LAYOUT_CREATE_INFO};
    if (c.vkCreateImageView(c.dev, &vi, NULL, &view) != VK_SUCCESS ||
        c.vkCreateRenderPass(c.dev, &rpi, NULL, &rp) != VK_SUCCESS ||
        c.vkCreatePipelineLayout(c.dev, &pli, NULL, &pl) != VK_SUCCESS) {
        vc_fail(&c, "VK_ERROR", "render pass set-up failed");
        goto done;
    }
    VkFramebufferCreateInfo fi = {VK_STRUCTURE_TYPE_FRAMEBUFFER_CREATE_INFO, NULL, 0, rp, 1, &view, SIZE, SIZE, 1};
    if (c.vkCreateFramebuffer(c.dev, &fi, NULL, &fb) != VK_SUCCESS) {
        vc_fail(&c, "VK_ERROR", "vkCreateFramebuffer failed");
        goto done;
    }
    vc_step(&c, "triangle pipeline");
    pipe = triangle_pipeline(&c, rp, pl, sm);
    if (vc_buffer(&c, SIZE * SIZE * 4, VK_BUFFER_USAGE_TRANSFER_DST_BIT,
                  VK_MEMORY_PROPERTY_HOST_VISIBLE_BIT | VK_MEMORY_PROPERTY_HOST_COHERENT_BIT, &buf, &bmem) != 0)
        goto done;

    vc_step(&c, "render pass");
    if (vc_begin(&c) != 0) goto done;
    VkClearValue clear = {.color = {.float32 = {0.0f, 0.0f, 1.0f, 1.0f}}};
    VkRenderPassBeginInfo rbi = {VK_STRUCTURE_TYPE_RENDER_PASS_BEGIN_INFO, NULL, rp, fb, {{0, 0}, {SIZE, SIZE}}, 1, &clear};
    c.vkCmdBeginRenderPass(c.cmd, &rbi, VK_SUBPASS_CONTENTS_INLINE);
    if (pipe) {
        c.vkCmdBindPipeline(c.cmd, VK_PIPELINE_BIND_POINT_GRAPHICS, pipe);
        c.vkCmdDraw(c.cmd, 3, 1, 0, 0);
    }
    c.vkCmdEndRenderPass(c.cmd);
    VkBufferImageCopy region = {0, 0, 0, {VK_IMAGE_ASPECT_COLOR_BIT, 0, 0, 1}, {0, 0, 0}, {SIZE, SIZE, 1}};
    c.vkCmdCopyImageToBuffer(c.cmd, img, VK_IMAGE_LAYOUT_TRANSFER_SRC_OPTIMAL, buf, 1, &region);
    VkMemoryBarrier mb = {VK_STRUCTURE_TYPE_MEMORY_BARRIER, NULL, VK_ACCESS_TRANSFER_WRITE_BIT, VK_ACCESS_HOST_READ_BIT};
    c.vkCmdPipelineBarrier(c.cmd, VK_PIPELINE_STAGE_TRANSFER_BIT, VK_PIPELINE_STAGE_HOST_BIT, 0, 1, &mb, 0, NULL, 0, NULL);
    if (vc_submit(&c) != 0) goto done;

    vc_step(&c, "readback");
    uint8_t *px;
    if (c.vkMapMemory(c.dev, bmem, 0, VK_WHOLE_SIZE, 0, (void **)&px) != VK_SUCCESS) {
        vc_fail(&c, "VK_ERROR", "vkMapMemory failed");
        goto done;
    }
    char center[16], corner[16];
    pixel_text(center, sizeof center, px + ((SIZE / 2) * SIZE + SIZE / 2) * 4);
    pixel_text(corner, sizeof corner, px);
    c.vkUnmapMemory(c.dev, bmem);

    jbuf b;
    jb_init(&b);
    jb_open(&b, NULL, '{');
    jb_kbool(&b, "success", 1);
    jb_kstr(&b, "deviceName", c.props.deviceName);
    jb_kint(&b, "width", SIZE);
    jb_kint(&b, "height", SIZE);
    jb_kstr(&b, "centerPixel", center);
    jb_kstr(&b, "cornerPixel", corner);
    jb_kbool(&b, "clearOk", strcmp(corner, "#0000FFFF") == 0);
    jb_kbool(&b, "triangleDrawn", pipe && strcmp(center, "#FF0000FF") == 0);
    if (!pipe) jb_kstr(&b, "triangleError", "graphics pipeline could not be created");
    jb_close(&b, '}');
    out = b.s;
    vc_step(&c, "render done");
done:
    if (buf) c.vkDestroyBuffer(c.dev, buf, NULL);
    if (bmem) c.vkFreeMemory(c.dev, bmem, NULL);
    if (pipe) c.vkDestroyPipeline(c.dev, pipe, NULL);
    for (int i = 0; i < 2; i++)
        if (sm[i]) c.vkDestroyShaderModule(c.dev, sm[i], NULL);
    if (pl) c.vkDestroyPipelineLayout(c.dev, pl, NULL);
    if (fb) c.vkDestroyFramebuffer(c.dev, fb, NULL);
    if (rp) c.vkDestroyRenderPass(c.dev, rp, NULL);
    if (view) c.vkDestroyImageView(c.dev, view, NULL);
    if (img) c.vkDestroyImage(c.dev, img, NULL);
    if (imem) c.vkFreeMemory(c.dev, imem, NULL);
    if (out) {
        vc_close(&c);
        return out;
    }
    return vc_error_json(&c);
}
