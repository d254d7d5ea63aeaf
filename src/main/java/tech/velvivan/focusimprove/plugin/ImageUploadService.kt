package tech.velvivan.focusimprove.plugin

/**
 * Fixed OSS endpoint, so every upload goes to this one region.
 */
const val OSS_CN_ENDPOINT: String = "https://oss-cn-beijing.aliyuncs.com"
